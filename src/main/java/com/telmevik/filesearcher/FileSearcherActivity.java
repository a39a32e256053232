/*
 * Searches external storage from its root and shows each match's name in a plain ListView built in
 * code. Keywords from the intent go into a FileFilter that the SearchEngine applies. Every batch
 * the engine reports is appended both to items and to the adapter, in the same order. A tap
 * returns the FileItem in that row through setResult and closes the screen; the search started in
 * onCreate is stopped in onDestroy.
 */
package com.telmevik.filesearcher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telmevik.filesearcher.filter.FileFilter;
import com.telmevik.filesearcher.searchengine.FileItem;
import com.telmevik.filesearcher.searchengine.SearchEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The file searcher's own screen (started through FileSearcherDelegateActivity once storage may
 * be read): it searches external storage for names containing the keywords given in the
 * {@link #EXTRA_KEYWORDS} string-array extra and lists what it finds; tapping a file returns it
 * as the result ({@link #EXTRA_RESULT}, a FileItem).
 */
public class FileSearcherActivity extends AppCompatActivity {

    public static final String EXTRA_KEYWORDS = "com.telmevik.filesearcher.KEYWORDS";
    public static final String EXTRA_RESULT = "com.telmevik.filesearcher.RESULT";

    /**
     * Parallel to the adapter's rows: index i here is row i on screen, which the click handler
     * relies on.
     */
    private final List<FileItem> items = new ArrayList<>();
    private SearchEngine searchEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        // Starts empty; rows arrive only through onFind.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap sets a result, RESULT_OK with the tapped FileItem; leaving any other
                // way keeps the default cancelled result.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, items.get(position)));
                finish();
            }
        });

        FileFilter filter = new FileFilter();
        // Without the extra, the filter has no keyword and keeps every file.
        String[] keywords = getIntent().getStringArrayExtra(EXTRA_KEYWORDS);
        if (keywords != null) {
            for (String keyword : keywords) {
                filter.withKeyword(keyword);
            }
        }
        // The walk starts at the external storage root.
        searchEngine = new SearchEngine(Environment.getExternalStorageDirectory(), filter);
        searchEngine.setCallback(new SearchEngine.SearchEngineCallback() {
            @Override
            public void onFind(List<? extends FileItem> found) {
                // Adding each item and its name together keeps list positions and adapter rows
                // aligned.
                for (FileItem item : found) {
                    items.add(item);
                    adapter.add(item.getName());
                }
            }

            @Override
            public void onSearchDirectory(File file) {
            }

            @Override
            public void onFinish() {
            }
        });
        searchEngine.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the search before the activity is torn down.
        searchEngine.stop();
        super.onDestroy();
    }
}
