// Stand-in for XBanner (com.stx.xhb.xbanner): a banner entry without a title; subclasses give the
// URL.
package com.stx.xhb.xbanner.entity;

public abstract class SimpleBannerInfo implements BaseBannerInfo {
    @Override
    public String getXBannerTitle() {
        return null;
    }
}
