/*
 * Sends the user on to FileSearcherActivity only once read access to external storage is held.
 * onCreate checks the permission and forwards the launching intent when it is granted. Otherwise
 * it requests the permission and leaves the decision to onRequestPermissionsResult.
 */
package com.telmevik.filesearcher.delegate;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.telmevik.filesearcher.FileSearcherActivity;

public class FileSearcherDelegateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.checkPermission();
    }

    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Returns without finishing so the activity stays alive to receive the result for
            // request code 0x378.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0x378);
            return;
        }
        // Reusing getIntent() keeps the caller's action and extras, and only the target class is
        // replaced.
        startActivity(getIntent().setClass(this, FileSearcherActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0x378 && (grantResults.length > 0 && grantResults[0] == PackageManager
                .PERMISSION_GRANTED))
            startActivity(getIntent().setClass(this, FileSearcherActivity.class));
        // Finishes on denial or an empty result array too, so the activity closes without opening
        // the searcher.
        finish();
    }
}
