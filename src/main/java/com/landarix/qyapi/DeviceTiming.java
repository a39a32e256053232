/*
 * Auto power-off delays in minutes, from five minutes to ten hours; zero means turning off only
 * when needed.
 */
package com.landarix.qyapi;

public class DeviceTiming
{
	public static int TURN_OFF_WHEN_NEEDED = 0, TURN_OFF_IN_5_MINS = 5,
	TURN_OFF_IN_10_MINS = 10, TURN_OFF_IN_15_MINS = 15,
	TURN_OFF_IN_30_MINS = 30, TURN_OFF_IN_1_hr = 60,
	TURN_OFF_IN_2_hrs = 2*60, TURN_OFF_IN_3_hrs = 3*60,
	TURN_OFF_IN_4_hrs = 4*60, TURN_OFF_IN_5_hrs = 5*60,
	TURN_OFF_IN_8_hrs = 8*60, TURN_OFF_IN_10_hrs = 10*60;
}
