// Stand-in for update_app (com.vector.update_app): receives errors of the update check and download.
package com.vector.update_app.listener;

public interface ExceptionHandler {
    void onException(Exception e);
}
