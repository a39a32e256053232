/*
 * Holds one search hit as four strings copied from a File when the item is built, so later reads
 * never touch the disk. getFile builds a File from the stored path alone, so it may name a file
 * that has since moved or gone.
 */
package com.telmevik.filesearcher.searchengine;

import com.telmevik.filesearcher.util.FileSearcherUtil;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One file a search found: its name, its size as text (detail), its last-modified date as text
 * and its path. Only these strings are stored (the list is cached as JSON); {@link #getFile()}
 * opens the path again.
 */
public class FileItem implements Serializable {

    private String name;
    private String detail;
    private String date;
    private String path;

    /**
     * With the setters, this lets the fields be filled one by one. Until then all four are null,
     * and getFile would throw, since new File rejects a null path.
     */
    public FileItem() {
    }

    public FileItem(File file) {
        this.name = file.getName();
        // file.length() is 0 for a missing file, so detail then holds whatever the formatter makes
        // of 0.
        this.detail = FileSearcherUtil.byteSizeFormatter(file.length());
        // A new formatter is made on each call, in the default locale. Minutes are the finest unit
        // kept, so two files changed within the same minute show the same date text.
        this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(file.lastModified()));
        this.path = file.getAbsolutePath();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public File getFile() {
        return new File(path);
    }
}
