/*
 * Serves fragments to a view pager, one page per channel, titled by the channel's material group
 * name; null lists become empty lists.
 */
package com.landarix.mprinter.ui.material.adapter;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.landarix.mprinter.api.responder.ChannelBean;
import com.landarix.mprinter.ui.material.ChannelListFragment;

import java.util.ArrayList;
import java.util.List;

public class ChannelPagerAdapter extends FragmentStatePagerAdapter {

    private List<ChannelListFragment> mFragments;
    private List<ChannelBean> mChannels;

    public ChannelPagerAdapter(List<ChannelListFragment> fragments, List<ChannelBean> channels, FragmentManager fm) {
        super(fm);
        this.mFragments = fragments == null ? new ArrayList<>() : fragments;
        this.mChannels = channels == null ? new ArrayList<>() : channels;
    }


    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        // The count comes from the channels, not the fragments, so both lists must stay the same
        // length or getItem goes out of bounds.
        return mChannels.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mChannels.get(position).getMaterialGroupName();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so replaced
        // lists show fresh fragments.
        return POSITION_NONE;
    }

}
