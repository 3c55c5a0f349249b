/*
 * Download request parameters that add an order id and a device id, both empty by default, to the
 * inherited product id.
 */
package com.samsung.android.tizenstoreforretailer.Parameters;

public class HerbAReqParamDownload extends HerbAReqParamBase {

    public String mOrderId = "";
    public String mDeviceId = "";

    public HerbAReqParamDownload() {
    }
}
