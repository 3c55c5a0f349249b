/*
 * Statistics upload request parameters: a stats string, a device id and extra data, each empty by
 * default, on top of the inherited product id.
 */
package com.samsung.android.tizenstoreforretailer.Parameters;

public class HerbAReqParamUploadOdcStatsData extends HerbAReqParamBase {

    // Public
    public String mStatsStringBuffer = "";
    public String mDeviceId = "";
    public String mExtraData = "";

    public HerbAReqParamUploadOdcStatsData() {
    }
}
