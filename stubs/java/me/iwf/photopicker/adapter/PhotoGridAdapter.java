// Stand-in for PhotoPicker (me.iwf.photopicker): the grid of the picker: an optional camera tile
// first, then square photo tiles; tapping a photo selects or unselects it (up to maxCount; with
// maxCount 1 a tap moves the selection). Selected tiles are dimmed and show a check mark.
package me.iwf.photopicker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.entity.Photo;

public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnCameraClickListener {
        void onCameraClick();
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(List<String> selected);
    }

    private static final int TYPE_CAMERA = 100;
    private static final int TYPE_PHOTO = 101;
    private final List<Photo> photos = new ArrayList<>();
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    private final boolean showCamera;
    private final int maxCount;
    private final int columns;
    private OnCameraClickListener cameraClickListener;
    private OnSelectionChangedListener selectionListener;

    public PhotoGridAdapter(boolean showCamera, int maxCount, int columns, List<String> originalPhotos) {
        this.showCamera = showCamera;
        this.maxCount = maxCount;
        this.columns = Math.max(1, columns);
        if (originalPhotos != null) selectedPaths.addAll(originalPhotos);
    }

    public void setOnCameraClickListener(OnCameraClickListener l) {
        cameraClickListener = l;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener l) {
        selectionListener = l;
    }

    public void setPhotos(List<Photo> list) {
        photos.clear();
        photos.addAll(list);
        notifyDataSetChanged();
    }

    /** Puts a new photo (e.g. just taken) at the front of the grid and selects it. */
    public void addTakenPhoto(String path) {
        Photo p = new Photo(path.hashCode(), path);
        photos.remove(p);
        photos.add(0, p);
        if (!selectedPaths.contains(path)) {
            if (maxCount == 1) selectedPaths.clear();
            if (maxCount <= 0 || selectedPaths.size() < maxCount) selectedPaths.add(path);
        }
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectionChanged(selectedPaths);
    }

    /** The chosen photos' paths, in the order they were chosen. */
    public ArrayList<String> getSelectedPhotoPaths() {
        return new ArrayList<>(selectedPaths);
    }

    public int getSelectedItemCount() {
        return selectedPaths.size();
    }

    public List<Photo> getCurrentPhotos() {
        return photos;
    }

    @Override
    public int getItemViewType(int position) {
        return showCamera && position == 0 ? TYPE_CAMERA : TYPE_PHOTO;
    }

    @Override
    public int getItemCount() {
        return photos.size() + (showCamera ? 1 : 0);
    }

    private int tileSize(ViewGroup parent) {
        int w = parent.getWidth() > 0 ? parent.getWidth() : parent.getResources().getDisplayMetrics().widthPixels;
        return w / columns;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        FrameLayout tile = new FrameLayout(context);
        int size = tileSize(parent);
        tile.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        int pad = (int) (context.getResources().getDisplayMetrics().density);
        tile.setPadding(pad, pad, pad, pad);
        if (viewType == TYPE_CAMERA) {
            TextView camera = new TextView(context);
            camera.setText("Camera");
            camera.setGravity(Gravity.CENTER);
            camera.setTextColor(Color.WHITE);
            camera.setBackgroundColor(0xFF555555);
            tile.addView(camera, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new CameraHolder(tile);
        }
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(0xFFDDDDDD);
        tile.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView check = new TextView(context);
        check.setText("\u2713");
        check.setTextColor(Color.WHITE);
        check.setGravity(Gravity.CENTER);
        check.setBackgroundColor(0xFF1E88E5);
        int cs = (int) (22 * context.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(cs, cs, Gravity.TOP | Gravity.END);
        clp.setMargins(pad * 4, pad * 4, pad * 4, pad * 4);
        tile.addView(check, clp);
        return new PhotoHolder(tile, image, check);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CameraHolder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cameraClickListener != null) cameraClickListener.onCameraClick();
                }
            });
            return;
        }
        final PhotoHolder h = (PhotoHolder) holder;
        final Photo photo = photos.get(showCamera ? position - 1 : position);
        try {
            Glide.with(h.image).load(new File(photo.getPath())).into(h.image);
        } catch (Exception e) {
            h.image.setImageDrawable(null);
        }
        boolean selected = selectedPaths.contains(photo.getPath());
        h.check.setVisibility(selected ? View.VISIBLE : View.GONE);
        h.image.setAlpha(selected ? 0.6f : 1f);
        // A tap anywhere on a photo tile toggles its selection, and nothing opens a preview; in
        // PhotoPicker a tap on the photo opens the preview when preview is enabled, and the check
        // mark toggles the selection.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(photo.getPath());
            }
        });
    }

    private void toggle(String path) {
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else if (maxCount == 1) {
            selectedPaths.clear();
            selectedPaths.add(path);
        } else if (maxCount <= 0 || selectedPaths.size() < maxCount) {
            selectedPaths.add(path);
        } else {
            return;
        }
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectionChanged(selectedPaths);
    }

    static class CameraHolder extends RecyclerView.ViewHolder {
        CameraHolder(View v) {
            super(v);
        }
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView check;

        PhotoHolder(View v, ImageView image, TextView check) {
            super(v);
            this.image = image;
            this.check = check;
        }
    }
}
