/*
 * Product-set-list request parameters that add a set id, empty by default, to the inherited
 * product id.
 */
package com.samsung.android.tizenstoreforretailer.Parameters;

public class HerbAReqParamProductSetList extends HerbAReqParamBase {

    public String mProductSetId = "";

    public HerbAReqParamProductSetList() {
    }

}
