package com.ixsafen;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts sent with a push registration.
 */
public class DeviceUtil {

    /**
     * The default time zone's current offset from UTC, in whole hours.
     */
    public static int getTimeZoneOffset() {
        TimeZone zone = TimeZone.getDefault();
        return zone.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    /**
     * The SIM's country, else the network's, else the locale's.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        if ((country == null || country.equals("")) && tm != null)
            country = tm.getNetworkCountryIso();
        if (country == null || country.equals(""))
            country = Locale.getDefault().getCountry();
        return country;
    }

    /**
     * The device id, or "" where the system refuses it.
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = wifi.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }
}
