/*
 * Keeps the app license string and the trial expiration time in the private shared preferences
 * file APP_LICENSE, using one editor, created at construction, for every write.
 */
package com.allevia;

import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactContext;

import java.util.Calendar;
import java.util.Date;

public class LicenseUtils {

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private ReactContext mReactContext;

    private final String APP_LICENSE = "APP_LICENSE";
    private final String TEMP = "TEMP";
    private final String LICENSE = "LICENSE";

    LicenseUtils(ReactContext reactContext) {
        mReactContext = reactContext;
        this.pref = mReactContext.getSharedPreferences(APP_LICENSE, 0);
        this.editor = pref.edit();

    }

    /**
     * Returns the trial expiration in epoch milliseconds. While the key is missing (default -1),
     * it stores now plus 29 calendar days, so later calls keep returning that same moment.
     */
    public long getTempLicense() {
      long expirationTime = pref.getLong(TEMP, -1);

      if (expirationTime == -1) {
        //сегодняшняя дата
        Date today = new Date();

        //дата, когда пробная закончится
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, 29);
        expirationTime = calendar.getTime().getTime();

        //сохраняем пробную лицензию
        editor.putLong(TEMP, expirationTime);
        editor.apply();
      }

      return expirationTime;
    }

    public String getLicense() {
        // An empty string means no license has been set, and License takes the trial path in that
        // case.
        return pref.getString(LICENSE, "");
    }

    public void setLicense(String license) {
        editor.putString(LICENSE, license);
        // apply writes to disk in the background, but later reads through the same preferences
        // object see the new value at once.
        editor.apply();
    }

}
