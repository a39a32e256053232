// Stand-in for the QQ SDK (com.tencent.connect.common): request codes of QQ activity results.
package com.tencent.connect.common;

public final class Constants {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_APPBAR = 10102;

    private Constants() {
    }
}
