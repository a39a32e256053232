/*
 * Walks a directory tree breadth first on its own thread and reports to one callback on the main
 * thread: each directory as it leaves the queue, each directory's matches as one batch, and
 * onFinish when the queue empties. Every start gives its walk a fresh flag, and stop clears only
 * the current one. Both the walk loop and each posted report check their own flag, so reports from
 * an older walk are dropped even if they were already queued. Reports that run while no callback
 * is set are dropped too.
 */
package com.telmevik.filesearcher.searchengine;

import android.os.Handler;
import android.os.Looper;

import com.telmevik.filesearcher.filter.FileFilter;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Searches a directory tree for the files a {@link FileFilter} keeps. {@link #start()} walks the
 * tree on a background thread, directory by directory; the callback hears, on the main thread,
 * of each directory entered, of each directory's matching files, and of the end of the search.
 */
public class SearchEngine {

    public interface SearchEngineCallback {
        /** The matching files of one directory (never empty). */
        void onFind(List<? extends FileItem> items);

        void onSearchDirectory(File file);

        void onFinish();
    }

    private final File root;
    private final FileFilter filter;
    /**
     * Bound to the main looper, so every callback runs on the main thread in the order it was
     * posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SearchEngineCallback callback;
    /** The running search's cancel flag; each start() makes a new one. */
    private AtomicBoolean running = new AtomicBoolean(false);

    public SearchEngine(File root, FileFilter filter) {
        this.root = root;
        this.filter = filter;
    }

    public void setCallback(SearchEngineCallback callback) {
        this.callback = callback;
    }

    /** Starts a search; a search still running is stopped first. */
    public void start() {
        // Clearing the old flag before replacing it makes the old walk stop at its next loop check
        // and silences its queued reports.
        stop();
        // A local flag captured by the thread, so the walk keeps checking its own flag even after
        // a later start replaces running.
        final AtomicBoolean flag = new AtomicBoolean(true);
        running = flag;
        new Thread(new Runnable() {
            @Override
            public void run() {
                search(flag);
            }
        }, "file-search").start();
    }

    /** Stops the search; no further callbacks are made. */
    public void stop() {
        running.set(false);
    }

    private void search(final AtomicBoolean flag) {
        // A first-in first-out queue, so directories are searched level by level: root, then its
        // subdirectories, then theirs.
        ArrayDeque<File> directories = new ArrayDeque<>();
        // A null or non-directory root leaves the queue empty. The loop is then skipped and only
        // onFinish is posted.
        if (root != null && root.isDirectory()) {
            directories.add(root);
        }
        // A stop is seen only here, between directories. The directory being listed is finished
        // first, but post drops its reports.
        while (!directories.isEmpty() && flag.get()) {
            final File directory = directories.poll();
            post(flag, new Runnable() {
                @Override
                public void run() {
                    callback.onSearchDirectory(directory);
                }
            });
            // listFiles gives null when the directory can't be listed. That directory is skipped,
            // after its onSearchDirectory was already posted.
            File[] children = directory.listFiles();
            if (children == null) {
                continue;
            }
            // A new list per directory, because the posted runnable hands this very list to the
            // callback later.
            final List<FileItem> found = new ArrayList<>();
            for (File child : children) {
                // Subdirectories are queued and never matched, so the filter only ever sees
                // non-directories.
                if (child.isDirectory()) {
                    directories.add(child);
                } else if (filter == null || filter.accept(child)) {
                    found.add(new FileItem(child));
                }
            }
            if (!found.isEmpty()) {
                post(flag, new Runnable() {
                    @Override
                    public void run() {
                        callback.onFind(found);
                    }
                });
            }
        }
        // Only a walk that ran to the end posts onFinish; a stopped walk posts nothing more.
        if (flag.get()) {
            post(flag, new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    private void post(final AtomicBoolean flag, final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs on the main thread, not when it was posted, so a
                // stop between the two drops the report.
                if (flag.get() && callback != null) {
                    runnable.run();
                }
            }
        });
    }
}
