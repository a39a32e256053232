package com.landarix.mprinter.ui.print.Sticker

/**
 * The StickerFragment that a saved record is being loaded into; the view builders
 * (TableViewBuilder, ImageViewBuilder, EmojiViewBuilder, QrCodeViewBuilder) add their stickers
 * to its drag view.
 */
class RecordLoader(val fragment: StickerFragment)
