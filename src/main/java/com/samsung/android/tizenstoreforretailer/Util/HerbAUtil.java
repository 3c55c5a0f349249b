package com.samsung.android.tizenstoreforretailer.Util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import java.io.File;
import java.util.UUID;

/**
 * The application object, named in the manifest, so the app's context is known from its start
 * whichever screen comes first; getInstance() hands it to every caller.
 */
public class HerbAUtil extends Application {
    private static HerbAUtil mInstance;

    public static HerbAUtil getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public void initializeUtil() {
        new File(GetPkgPath()).mkdirs();
        new File(GetImgPath()).mkdirs();
    }

    public String GetPkgPath() {
        return getFilesDir().getPath() + "/pkg";
    }

    public String GetImgPath() {
        return getFilesDir().getPath() + "/img";
    }

    public String getCountryURL() {
        return getSharedPreferences("Setting", MODE_PRIVATE).getString("countryURL", "");
    }

    /** The country chosen in HerbACountrySelectActivity, else the SIM's MCC */
    public String getMcc() {
        String strMcc = getSharedPreferences("Setting", MODE_PRIVATE).getString("MCC", "");
        if (strMcc.isEmpty()) {
            TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String simOperator = tel != null ? tel.getSimOperator() : null;
            if (simOperator != null && simOperator.length() >= 3) {
                strMcc = simOperator.substring(0, 3);
            }
        }
        return strMcc;
    }

    /** A random id made on first use and kept in the "Setting" preferences */
    public String GetDeviceId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Setting", MODE_PRIVATE);
        String strDeviceId = pref.getString("DeviceId", "");
        if (strDeviceId.isEmpty()) {
            strDeviceId = UUID.randomUUID().toString();
            pref.edit().putString("DeviceId", strDeviceId).commit();
        }
        return strDeviceId;
    }

    public String GetFormattedSize(Context context, String strSize) {
        try {
            return Formatter.formatFileSize(context, Long.parseLong(strSize));
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
