/*
 * Integer codes for printer status: two low-battery levels, cover open/closed, paper out/present,
 * overheated/normal, and zero for unknown.
 */
package com.landarix.qyapi;

public class DeviceState
{
    public static int ENERGY_LOW_10 = 1;
    public static int ENERGY_LOW_5 = 2;
    public static int COVER_OPENING = 3;
    public static int COVER_CLOSED = 4;
    public static int PAPER_LACK = 5;
    public static int PAPER_HAVE = 6;
    public static int PRINTER_HOT = 7;
    public static int PRINTER_NORMAL = 8;
    public static int UNKNOW = 0;
}
