// Stand-in for JPush (cn.jpush.android.api): plain push stand-in; no push service exists here, so
// the settings are only kept.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class JPushInterface {
    private static int latestNotificationNumber = 5;
    private static Set<Integer> pushDays = Collections.emptySet();
    private static int pushStartHour = 0;
    private static int pushEndHour = 23;

    private JPushInterface() {
    }

    /** How many notifications are kept in the status bar. */
    public static void setLatestNotificationNumber(Context context, int maxNum) {
        latestNotificationNumber = maxNum;
    }

    /** Days of the week (0 = Sunday) and the hour range in which pushes may show. */
    public static void setPushTime(Context context, Set<Integer> weekDays, int startHour, int endHour) {
        // Null is stored as empty here, while JPush reads null as any day and empty as none.
        pushDays = weekDays == null ? Collections.<Integer>emptySet() : new HashSet<>(weekDays);
        pushStartHour = startHour;
        pushEndHour = endHour;
    }
}
