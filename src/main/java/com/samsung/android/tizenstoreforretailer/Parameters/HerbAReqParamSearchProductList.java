/*
 * Search request parameters that add a keyword, empty by default, alongside the inherited product
 * id.
 */
package com.samsung.android.tizenstoreforretailer.Parameters;

public class HerbAReqParamSearchProductList extends HerbAReqParamBase {

    public String mKeyword = "";

    public HerbAReqParamSearchProductList() {
    }

}
