/*
 * Keywords are stored lowercased with Locale.ROOT, and accept lowercases each file name the same
 * way, so matching ignores case without depending on the device locale. accept checks one file at
 * a time against all stored keywords.
 */
package com.telmevik.filesearcher.filter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Which files a search keeps: those whose name contains one of the keywords, ignoring case. With
 * no keyword every file is kept. Directories are never kept (the search walks into them).
 */
public class FileFilter {

    private final List<String> keywords = new ArrayList<>();

    /** Adds a keyword; returns this filter so calls can be chained. */
    public FileFilter withKeyword(String keyword) {
        // Null and empty keywords are skipped, since an empty one would match every name.
        if (keyword != null && !keyword.isEmpty()) {
            // Lowercased once here, matching the lowercasing of names in accept.
            keywords.add(keyword.toLowerCase(Locale.ROOT));
        }
        return this;
    }

    public List<String> getKeywords() {
        // Returns the live list, not a copy.
        return keywords;
    }

    public boolean accept(File file) {
        // Null and directories are refused before the keywords are looked at.
        if (file == null || !file.isFile()) {
            return false;
        }
        if (keywords.isEmpty()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String keyword : keywords) {
            if (name.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
