/*
 * Product-detail request parameters that add nothing beyond the inherited product id, which
 * defaults to empty.
 */
package com.samsung.android.tizenstoreforretailer.Parameters;

public class HerbAReqParamProductDetail extends HerbAReqParamBase {

    public HerbAReqParamProductDetail() {
    }
}
