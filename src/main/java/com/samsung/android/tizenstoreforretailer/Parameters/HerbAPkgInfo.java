/*
 * Mutable public-field record of a package's name, ids, version, size, seller and rating. The
 * constructor sets every field to an empty string, so none of them start out null.
 */
package com.samsung.android.tizenstoreforretailer.Parameters;

public class HerbAPkgInfo {
    public String mPkgName;
    public String mPkgId;
    public String mProductId;
    public String mVersion;
    public String mOriginalPkgSize;
    public String mSellerName;
    public String mRating;

    public HerbAPkgInfo() {
        mPkgName = "";
        mPkgId = "";
        mProductId = "";
        mVersion = "";
        mOriginalPkgSize = "";
        mSellerName = "";
        mRating = "";
    }
}
