// Stand-in for update_app (com.vector.update_app): the caller's side of an update check: turn the
// server's JSON into an UpdateAppBean, and hear whether a new version exists. Runs on the main
// thread.
package com.vector.update_app;

public abstract class UpdateCallback {
    protected abstract UpdateAppBean parseJson(String json);

    /** A new version: by default the update dialog is shown. */
    protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
        updateAppManager.showDialogFragment();
    }

    protected void onBefore() {
    }

    protected void onAfter() {
    }

    protected void noNewApp(String error) {
    }
}
