/*
 * Describes a banner entry whose imgUrl is handed to the banner view as its image, while jumpUrl
 * is carried alongside.
 */
package com.landarix.mprinter.api.responder

import com.stx.xhb.xbanner.entity.SimpleBannerInfo

import java.io.Serializable

data class IndexBanner(val imgUrl: String, val jumpUrl: String) : SimpleBannerInfo(), Serializable {
    override fun getXBannerUrl(): String {
        return imgUrl
    }
}
