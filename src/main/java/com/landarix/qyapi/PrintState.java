/*
 * Print result codes: one for success, two for failure, zero for unknown.
 */
package com.landarix.qyapi;

public class PrintState {
    public static int SUCCESS = 1;

    public static int FAIL = 2;

    public static int UNKNOW = 0;
}
