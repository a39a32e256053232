/*
 * Picks one of two item layouts for each Record in a list. A record whose isRight() is 0 uses the
 * centered-picture provider. Every other value uses the text provider, which also receives the
 * web-view click listener.
 */
package com.landarix.mprinter.ui.management.adpter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.MultipleItemRvAdapter;
import com.landarix.mprinter.api.responder.Record;
import com.landarix.mprinter.ui.management.adpter.provider.record.CenterPicRecordItemProvider;
import com.landarix.mprinter.ui.management.adpter.provider.record.TextRecordItemProvider;

import java.util.List;

public class PictureRecord2Adapter extends MultipleItemRvAdapter<Record, BaseViewHolder> {

    public static final int TEXT_RECORD = 100;
    public static final int CENTER_PICTURE_RECORD = 200;

    private WebViewClickListener webViewClickListener;

    public PictureRecord2Adapter(@Nullable List<Record> data, WebViewClickListener webViewClickListener) {
        super(data);
        this.webViewClickListener = webViewClickListener;
        // This must run after the listener field is set, because the library calls
        // registerItemProvider from here and that method passes the field to the text provider.
        finishInitialize();
    }

    @Override
    protected int getViewType(Record record) {
        switch (record.isRight()) {
            case 1:
                return TEXT_RECORD;
            case 0:
                return CENTER_PICTURE_RECORD;
            // Any value other than 0 or 1 also falls back to the text layout.
            default:
                return TEXT_RECORD;
        }
    }

    @Override
    public void registerItemProvider() {
        mProviderDelegate.registerProvider(new TextRecordItemProvider(this, webViewClickListener));
        mProviderDelegate.registerProvider(new CenterPicRecordItemProvider());
    }

    public interface WebViewClickListener {
        void onClick(Record record, String url);
    }
}
