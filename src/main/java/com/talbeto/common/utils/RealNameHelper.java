package com.talbeto.common.utils;

import com.talbeto.common.config.AppConfig;

import java.util.Calendar;

/**
 * The real-name rules: a user must pass the check once; a minor may only play on Friday, Saturday
 * and Sunday from 20:00 to 21:00.
 */
public class RealNameHelper {
    private static final int PLAY_HOUR = 20;

    public static boolean shouldRealAuth() {
        return AppConfig.getRealAge() < 0;
    }

    public static boolean shouldBeLimited() {
        int age = AppConfig.getRealAge();
        return age >= 0 && age < 18;
    }

    /**
     * Seconds left in the minors' play window, or 0 outside it.
     */
    public static int isPlayTime() {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        boolean playDay = day == Calendar.FRIDAY || day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        if (!playDay || now.get(Calendar.HOUR_OF_DAY) != PLAY_HOUR) {
            return 0;
        }
        return 3600 - now.get(Calendar.MINUTE) * 60 - now.get(Calendar.SECOND);
    }
}
