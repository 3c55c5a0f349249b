/*
 * Purchase request parameters that add a package id and a payment amount, each kept as a string
 * and empty by default, to the base product id.
 */
package com.samsung.android.tizenstoreforretailer.Parameters;

public class HerbAReqParamEasyBuyPurchase extends HerbAReqParamBase {

    public String mPkgId = "";
    public String mPaymentAmountPrice = "";

    public HerbAReqParamEasyBuyPurchase() {
    }
}
