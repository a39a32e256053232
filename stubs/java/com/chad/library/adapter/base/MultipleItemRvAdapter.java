// Stand-in for BRVAH 2.x (com.chad.library.adapter.base): an adapter whose rows are drawn by item
// providers; getViewType picks the type of each item and registerItemProvider (run by
// finishInitialize) registers one provider per type.
package com.chad.library.adapter.base;

import android.view.ViewGroup;

import com.chad.library.adapter.base.provider.BaseItemProvider;
import com.chad.library.adapter.base.util.ProviderDelegate;

import java.util.List;

public abstract class MultipleItemRvAdapter<T, V extends BaseViewHolder> extends BaseQuickAdapter<T, V> {
    protected ProviderDelegate mProviderDelegate;

    public MultipleItemRvAdapter(List<T> data) {
        super(data);
    }

    /** Registers the providers; call it from the subclass constructor once its fields are set. */
    public void finishInitialize() {
        mProviderDelegate = new ProviderDelegate();
        registerItemProvider();
    }

    protected abstract int getViewType(T t);

    public abstract void registerItemProvider();

    @Override
    protected int getDefItemViewType(int position) {
        T item = mData.get(position);
        return item != null ? getViewType(item) : -0xff;
    }

    private BaseItemProvider providerFor(int viewType) {
        BaseItemProvider provider = mProviderDelegate == null ? null
                : mProviderDelegate.getItemProviders().get(viewType);
        if (provider == null) {
            throw new IllegalStateException("no item provider for view type " + viewType
                    + " (was finishInitialize called?)");
        }
        return provider;
    }

    @Override
    protected V onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(parent, providerFor(viewType).layout());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void convert(V helper, T item) {
        BaseItemProvider provider = providerFor(helper.getItemViewType());
        provider.mContext = mContext;
        provider.mData = mData;
        // No clicks reach the provider here; BRVAH calls the provider's onClick and onLongClick
        // when the adapter lacks its own item listeners.
        provider.convert(helper, item, helper.getLayoutPosition() - getHeaderLayoutCount());
    }
}
