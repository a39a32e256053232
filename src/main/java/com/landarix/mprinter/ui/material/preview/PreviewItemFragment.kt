/*
 * Shows one material's picture in a pager page and reports taps on it. newInstance stores the
 * ChannelInfoBean.Data in the arguments, onViewCreated reads it back and hands materialPic to
 * Glide, and onAttach and onDetach hold the listener only while the fragment is attached.
 */
package com.landarix.mprinter.ui.material.preview

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.ChannelInfoBean
import com.landarix.mprinter.ui.material.listener.OnFragmentInteractionListener

/**
 * One page of the image preview: the material's full picture, fitted to the screen. A tap is
 * reported to the activity (OnFragmentInteractionListener), which shows or hides its toolbar.
 */
class PreviewItemFragment : Fragment() {

    private var mListener: OnFragmentInteractionListener? = null
    private var mImageView: ImageView? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement the listener leaves this null, and taps are then ignored
        // instead of failing.
        mListener = context as? OnFragmentInteractionListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_preview_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no argument, or one of another type, item is null: the page stays blank but still
        // takes taps.
        val item = arguments?.getSerializable(ARGS_ITEM) as? ChannelInfoBean.Data
        mImageView = view.findViewById(R.id.image_view)
        mImageView?.let { imageView ->
            item?.let { Glide.with(this).load(it.materialPic).into(imageView) }
            imageView.setOnClickListener { mListener?.onClick() }
        }
    }

    /** Puts the image back to its first, unscrolled and unscaled state when the page is left. */
    fun resetView() {
        mImageView?.apply {
            scaleX = 1f
            scaleY = 1f
            scrollTo(0, 0)
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    companion object {
        private const val ARGS_ITEM = "args_item"

        fun newInstance(item: ChannelInfoBean.Data): PreviewItemFragment {
            val fragment = PreviewItemFragment()
            // Arguments survive fragment recreation, so onViewCreated finds the item again after a
            // restore; Data must be Serializable.
            fragment.arguments = Bundle().apply { putSerializable(ARGS_ITEM, item) }
            return fragment
        }
    }
}
