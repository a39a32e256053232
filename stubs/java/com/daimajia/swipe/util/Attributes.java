// Stand-in for daimajia swipe (com.daimajia.swipe): how many rows of a swipe adapter may be open.
package com.daimajia.swipe.util;

public class Attributes {
    public enum Mode {
        /** Opening a row closes the one open before. */
        Single,
        /** Any number of rows may stay open. */
        Multiple
    }
}
