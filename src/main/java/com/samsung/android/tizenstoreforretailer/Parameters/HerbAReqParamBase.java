/*
 * Base request parameters holding a product id that defaults to empty. Its package-private
 * constructor restricts subclassing to this package.
 */
package com.samsung.android.tizenstoreforretailer.Parameters;

public class HerbAReqParamBase {
    public String mProductId = "";

    HerbAReqParamBase() {
    }
}
