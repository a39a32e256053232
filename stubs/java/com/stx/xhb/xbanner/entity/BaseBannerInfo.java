// Stand-in for XBanner (com.stx.xhb.xbanner): a banner entry; its URL is what the page shows.
package com.stx.xhb.xbanner.entity;

public interface BaseBannerInfo {
    Object getXBannerUrl();

    String getXBannerTitle();
}
