// Stand-in for PhotoPicker (me.iwf.photopicker): a folder of photos (newest first); its cover is
// its first photo.
package me.iwf.photopicker.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoDirectory implements Serializable {
    private String id;
    private String coverPath;
    private String name;
    private long dateAdded;
    private final List<Photo> photos = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCoverPath() {
        if (coverPath == null && !photos.isEmpty()) return photos.get(0).getPath();
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public List<String> getPhotoPaths() {
        List<String> paths = new ArrayList<>(photos.size());
        for (Photo p : photos) paths.add(p.getPath());
        return paths;
    }

    public void addPhoto(int id, String path) {
        photos.add(new Photo(id, path));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhotoDirectory && id != null && id.equals(((PhotoDirectory) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
