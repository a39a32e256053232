/*
 * Rebuilds a saved sticker draft from the database: for the given record id it reads texts,
 * tables, images, emoji and QR codes in that order and recreates a view for each row. Image
 * decoding and QR generation run in the caller's context, and each view is built inside its own
 * switch to the Main dispatcher.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.graphics.Bitmap
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.extensions.getBitmap
import com.landarix.mprinter.utils.QrCodeCreator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

import top.zibin.luban.Luban

/**
 * 加载草稿数据
 * @param recordId Long
 */
suspend fun StickerFragment.loadRecordData(recordId: Long) {
    val db = AppDatabase.getInstance().stickerDao()
    // One loader is shared by the table, image, emoji and QR builders.
    val loader = RecordLoader(this)
    db.getText(recordId).forEach {
        withContext(Dispatchers.Main) {
            StickerTextLoader(this@loadRecordData, it).load()
        }
    }
    db.getTable(recordId).forEach {
        withContext(Dispatchers.Main) {
            TableViewBuilder(it, loader).build()
        }
    }
    db.getImage(recordId).forEach {
        val bmp = Luban.with(activity).getBitmap(it.imgPath)
        withContext(Dispatchers.Main) {
            ImageViewBuilder(Ref.ObjectRef<Bitmap?>().apply { element = bmp }, it, loader).build()
        }
    }
    db.getEmoji(recordId).forEach {
        withContext(Dispatchers.Main) {
            EmojiViewBuilder(it, loader).build()
        }
    }
    db.getQrcode(recordId).forEach {
        val qrBmp = QrCodeCreator.createQRCode(it.text, it.width, it.height, null)
        withContext(Dispatchers.Main) {
            QrCodeViewBuilder(qrBmp!!, it, loader).build()
        }
    }
}
