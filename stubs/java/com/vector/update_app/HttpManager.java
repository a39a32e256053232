// Stand-in for update_app (com.vector.update_app): the HTTP client the update manager uses (the app
// supplies one, utils.UpdateAppHttpManager): a GET or POST for the update JSON, and a file download
// for the new APK. Callbacks may arrive on any thread.
package com.vector.update_app;

import java.io.File;
import java.util.Map;

public interface HttpManager {
    void asyncGet(String url, Map<String, String> params, Callback callBack);

    void asyncPost(String url, Map<String, String> params, Callback callBack);

    /** Downloads {@code url} into {@code path}/{@code fileName}. */
    void download(String url, String path, String fileName, FileCallback callback);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }

    interface FileCallback {
        void onBefore();

        /** {@code progress} from 0 to 1 of {@code total} bytes. */
        void onProgress(float progress, long total);

        void onResponse(File file);

        void onError(String error);
    }
}
