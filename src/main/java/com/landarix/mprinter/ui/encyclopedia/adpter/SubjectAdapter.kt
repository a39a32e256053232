/*
 * Binds each Subject to an item_subject row: its name and English name go into two text views, and
 * its url image is loaded into the row's ImageView with Glide.
 */
package com.landarix.mprinter.ui.encyclopedia.adpter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Subject

class SubjectAdapter(dataList:ArrayList<Subject>) : BaseQuickAdapter<Subject,BaseViewHolder>(R.layout.item_subject,dataList) {

    override fun convert(holder: BaseViewHolder?, item: Subject?) {
        // A null holder binds nothing.
        holder?.let {
            it.setText(R.id.tv_subject_name,item?.name)
            it.setText(R.id.tv_subject_en_name,item?.enName)
            val img:ImageView=  it.getView(R.id.img_subject)
            // RESOURCE caches the decoded, transformed image on disk rather than the original
            // download.
            val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            Glide.with(mContext).load(item?.url).apply(options).into(img)

        }

    }


}
