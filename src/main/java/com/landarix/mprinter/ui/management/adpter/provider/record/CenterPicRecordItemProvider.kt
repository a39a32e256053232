/*
 * Shows a Record as one picture loaded from fixImgUrl with Glide, under view type 200. A
 * placeholder shows while the image loads, and the default image shows if loading fails. Taps on
 * the picture are reported to the adapter's child-click listener.
 */
package com.landarix.mprinter.ui.management.adpter.provider.record

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView

import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.fastcamera.utils.ScreenUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Record

class CenterPicRecordItemProvider : BaseRecordItemProvider() {

    override fun viewType(): Int {
        // Must differ from the other providers' types; TextRecordItemProvider uses 100.
        return 200
    }

    override fun layout(): Int {
        return R.layout.item_center_pic_record
    }


    override fun setData(helper: BaseViewHolder, item: Record) {
        //图片
        val imageView = helper.getView<View>(R.id.iv_img) as ImageView
        addImageToPhotoLayout(imageView, item.fixImgUrl)

        // Reports taps on the image through the adapter's child-click callback.
        helper.addOnClickListener(R.id.iv_img)
    }


    /**
     * 把图片加载到imageView
     */
    @SuppressLint("CheckResult")
    private fun addImageToPhotoLayout(imageView: ImageView, imageUrl: String?) {
        //配置glide参数
        val options = RequestOptions()
        options.placeholder(R.mipmap.ic_default)
        // Target size is the screen width by 240dp converted to pixels; centerInside scales the
        // image to fit within that box.
        options.override(ScreenUtils.getScreenWidth(mContext), ConvertUtils.dp2px(240f))
        // The error drawable covers failures while the request runs.
        options.centerInside().error(R.mipmap.ic_default)

        //加载图片
        try {
            // The catch handles only a GlideException thrown by this call itself, and loads the
            // default image instead.
            Glide.with(mContext).load(imageUrl).apply(options).into(imageView)
        } catch (e: GlideException) {
            Glide.with(mContext).load(R.mipmap.ic_default).apply(options).into(imageView)
        }
    }
}
