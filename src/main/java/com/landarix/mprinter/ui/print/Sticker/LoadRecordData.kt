package com.landarix.mprinter.ui.print.Sticker

import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.extensions.getBitmap
import com.landarix.mprinter.utils.QrCodeCreator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.zibin.luban.Luban

/**
 * 加载草稿数据
 * @param recordId Long
 */
suspend fun StickerFragment.loadRecordData(recordId: Long) {
    // Element kinds are loaded and drawn in a fixed order: text, tables, images, emoji, then QR
    // codes.
    val db = AppDatabase.getInstance().stickerDao()
    db.getText(recordId).forEach {
        withContext(Dispatchers.Main) {
            drawText(it)
        }
    }
    db.getTable(recordId).forEach {
        withContext(Dispatchers.Main) {
            drawTable(it)
        }
    }
    db.getImage(recordId).forEach {
        // The bitmap is built before switching to Main, so this work stays on the caller's
        // dispatcher and only drawing runs on the UI thread.
        val bmp = Luban.with(activity).getBitmap(it.imgPath)
        withContext(Dispatchers.Main) {
            drawImage(bmp, it)
        }
    }
    db.getEmoji(recordId).forEach {
        withContext(Dispatchers.Main) {
            drawEmoji(it)
        }
    }
    db.getQrcode(recordId).forEach {
        val qrBmp = QrCodeCreator.createQRCode(it.text, it.width, it.height, null)
        withContext(Dispatchers.Main) {
            drawQrCode(qrBmp, it)
        }
    }
}
