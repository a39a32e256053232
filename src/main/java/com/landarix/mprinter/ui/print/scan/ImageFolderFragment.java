/*
 * Shows a vertical list of photo folders that arrive in the fragment arguments, built by
 * newBundle. Tapping a row sets an OK result carrying the row position under SELECTED_DIR_INDEX
 * and finishes the host activity, so the caller can pick the folder at that index from its own
 * list. The back button finishes up to the two newest activities. FolderAdapter binds each
 * folder's cover, name and photo count.
 */
package com.landarix.mprinter.ui.print.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.landarix.mprinter.R;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.entity.PhotoDirectory;

public class ImageFolderFragment extends Fragment {

    /**
     * Result extra key whose value is the tapped row position, an index into the folder list
     * passed to newBundle.
     */
    public static final String SELECTED_DIR_INDEX = "SELECTED_DIR_INDEX";
    private static String BUNDLE_DIREC_LIST = "BUNDLE_DIREC_LIST";
    private RecyclerView recyclerView;
    private List<PhotoDirectory> directories = new ArrayList<>();
    private FolderAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_folder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Unchecked cast of the ArrayList stored by newBundle; with no arguments the field
            // keeps its empty list and no rows appear.
            directories = (List<PhotoDirectory>) args.getSerializable(BUNDLE_DIREC_LIST);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_photos);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // Glide.with(this) ties the cover image loads to this fragment's lifecycle.
        adapter = new FolderAdapter(directories, Glide.with(this));
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = new Intent();
                intent.putExtra(SELECTED_DIR_INDEX, position);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.scan_album_title);

        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 关闭最上面的两个页面
                List<Activity> activities = ActivityUtils.getActivityList();
                // Walks from the newest activity down and breaks right after finishing the one at
                // index size-2, so at most two are finished; with four entries it finishes indexes
                // 3 and 2, and with one entry only that one.
                for (int i = activities.size() - 1; i >= 0 ; i--) {
                    activities.get(i).finish();
                    if (i == activities.size() - 2){
                        break;
                    }
                }
            }
        });
    }

    /**
     * Takes an ArrayList rather than a List so the value can be stored with putSerializable.
     */
    public static Bundle newBundle(ArrayList<PhotoDirectory> directories) {
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_DIREC_LIST, directories);
        return args;
    }

    class FolderAdapter extends BaseQuickAdapter<PhotoDirectory, BaseViewHolder> {
        private RequestManager glide;

        public FolderAdapter(@Nullable List<PhotoDirectory> data, RequestManager glide) {
            super(R.layout.image_folder_item, data);
            this.glide = glide;
        }

        @Override
        protected void convert(BaseViewHolder holder, PhotoDirectory photoDirectory) {
            // The options cap the decoded size at 800 by 800, turn off fade and transform, and
            // give a placeholder and an error icon.
            RequestOptions options = new RequestOptions()
                    .dontAnimate()
                    .dontTransform()
                    .override(800, 800)
                    .placeholder(R.drawable.__picker_ic_photo_black_48dp)
                    .error(R.drawable.__picker_ic_broken_image_black_48dp);
            // setDefaultRequestOptions sets these options as defaults on the shared RequestManager
            // at each bind, and thumbnail(0.1f) loads a tenth-size version first.
            glide.setDefaultRequestOptions(options)
                    .load(photoDirectory.getCoverPath())
                    .thumbnail(0.1f)
                    .into((ImageView) holder.getView(R.id.iv_dir_cover));
            holder.setText(R.id.tv_dir_name, photoDirectory.getName());
            // The count comes from the size of the folder's photo list, formatted into the
            // plural-free count string.
            holder.setText(R.id.tv_dir_count, getContext().getString(R.string.__picker_image_count, photoDirectory.getPhotos().size()));
        }
    }

}
