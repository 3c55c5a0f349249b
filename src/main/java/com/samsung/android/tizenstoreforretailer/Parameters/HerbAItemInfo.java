/*
 * Holds one app's store listing together with its per-item list, download, install and share
 * state. The map constructor fills the identity, size, seller and rating fields from string
 * entries. It also derives a temporary package path and sets the UI and status defaults.
 * SetAppDetailResponse later overlays order, price, discount and multiple-purchase data from a
 * second map. IsPurchased reads the order id that only that call supplies. Every other member is a
 * plain getter or setter with no checks.
 */
package com.samsung.android.tizenstoreforretailer.Parameters;

import com.samsung.android.tizenstoreforretailer.R;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.io.Serializable;
import java.util.Map;

/**
 * Every field is a primitive or a String, so default Java serialization covers the whole object.
 */
public class HerbAItemInfo implements Serializable {
    /**
     * This holds a view id (R.id), and both map-based entry points reset it to the same id.
     */
    private int imageAppIcon;
    private String appProductId;
    private String appName;
    private String appSize;
    private String appPackageId;
    private String appVer;
    private String appOrderId;
    private String appSellingPrice;
    private String appReducePrice;
    private boolean appDiscountFlag;
    private String downLoadURI;
    private String appImgURL;
    private String appImgFullPath;
    /**
     * The constructor sets this to the utility's package directory plus "/" plus the package id
     * plus ".tmp". SetAppDetailResponse never recomputes it, even when the package id changes.
     */
    private String mStrPkgPath;
    private boolean bIsChecked;
    private boolean mIsValidApp;
    private String mInValidCause;
    /**
     * The constructor starts this at -1.
     */
    private int mIndex;
    private String mSearchKeyword;
    private boolean mbNeedUpdate;
    private String appSellerName;
    /**
     * The constructor starts this at -1 and installStatus at 2. These numeric codes are
     * interpreted outside this class.
     */
    private int downloadStatus;
    private boolean isSelectMode;
    private String mAppRating;
    private int installStatus;
    private boolean isDisabledView;
    private int shareStatus;
    private boolean multiplePurchaseYN;

    public void setAppIcon(int icon) {
        this.imageAppIcon = icon;
    }

    public void setAppProductId(String productId) {
        this.appProductId = productId;
    }

    public void setAppName(String name) {
        this.appName = name;
    }

    public void setAppSize(String size) {
        this.appSize = size;
    }

    public void setAppPackageId(String pkgid) {
        this.appPackageId = pkgid;
    }

    public void setAppVer(String ver) {
        this.appVer = ver;
    }

    public void setAppOrderId(String id) {
        this.appOrderId = id;
    }

    public void setAppSellingPrice(String price) {
        this.appSellingPrice = price;
    }

    public void setAppReducePrice(String price) {
        this.appReducePrice = price;
    }

    public void setAppDiscountFlag(boolean flag) {
        this.appDiscountFlag = flag;
    }

    public void setAppDownLoadURI(String uri) {
        this.downLoadURI = uri;
    }

    public void setChecked(boolean b) {
        bIsChecked = b;
    }

    public void setAppImgUrl(String url) {
        appImgURL = url;
    }

    public void setDownloadStatus(int status) {
        downloadStatus = status;
    }

    public void setIsValidApp(boolean b) {
        mIsValidApp = b;
    }

    public void setInValidCause(String strCause) {
        mInValidCause = strCause;
    }

    public void setPkgPath(String strPath) {
        mStrPkgPath = strPath;
    }

    public void setIndex(int nIndex) {
        mIndex = nIndex;
    }

    public void setSearchKeyword(String strKeyword) {
        mSearchKeyword = strKeyword;
    }

    public void setAppImgFullPath(String strPath) {
        appImgFullPath = strPath;
    }

    public void setNeedUpdate(boolean b) {
        mbNeedUpdate = b;
    }

    public void setAppSellerName(String strSellerName) {
        appSellerName = strSellerName;
    }

    public void setSelectMode(boolean b) {
        isSelectMode = b;
    }

    public void setAppRating(String strRating) {
        mAppRating = strRating;
    }

    public void setInstallStatus(int status) {
        installStatus = status;
    }

    public void setDisabledView(boolean b) {
        isDisabledView = b;
    }

    public void setShareStatus(int i) {
        shareStatus = i;
    }

    public void setMultiplePurchaseYN(boolean multiplePurchaseYN) {
        this.multiplePurchaseYN = multiplePurchaseYN;
    }

    public int getAppIcon() {
        return imageAppIcon;
    }

    public String getAppProductId() {
        return appProductId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppSize() {
        return appSize;
    }

    public String getAppPackageId() {
        return appPackageId;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getAppOrderId() {
        return appOrderId;
    }

    public String getAppSellingPrice() {
        return appSellingPrice;
    }

    public String getAppReducePrice() {
        return appReducePrice;
    }

    public boolean getAppDiscountFlag() {
        return appDiscountFlag;
    }

    public String getAppDownLoadURI() {
        return downLoadURI;
    }

    public boolean getChecked() {
        return bIsChecked;
    }

    public String getAppImgUrl() {
        return appImgURL;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public boolean getIsValidApp() {
        return mIsValidApp;
    }

    public String getInValidCause() {
        return mInValidCause;
    }

    public String getPkgPath() {
        return mStrPkgPath;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getSearchKeyword() {
        return mSearchKeyword;
    }

    public String getAppImgFullPath() {
        return appImgFullPath;
    }

    public boolean getNeedUpdate() {
        return mbNeedUpdate;
    }

    public String getAppSellerName() {
        return appSellerName;
    }

    public boolean getIsSelectMode() {
        return isSelectMode;
    }

    public String getAppRating() {
        return mAppRating;
    }

    public int getInstallStatus() {
        return installStatus;
    }

    public boolean isDisabledView() {
        return isDisabledView;
    }

    public int getShareStatus() {
        return shareStatus;
    }

    public boolean isMultiplePurchaseYN() {
        return multiplePurchaseYN;
    }

    // Constructor
    public HerbAItemInfo(Map<String, Object> itemInfo) {
        // Each value is cast to String, so a non-String entry throws ClassCastException, while a
        // missing key just gives null. Keys are case-sensitive, as with "PkgID".
        String productId = (String) itemInfo.get("productID");
        String name = (String) itemInfo.get("productName");
        String contentsSize = (String) itemInfo.get("contentsSize");
        String pkgId = (String) itemInfo.get("PkgID");
        String version = (String) itemInfo.get("version");
        // For example, a package directory "/pkgs" and PkgID "a.b" give "/pkgs/a.b.tmp". A null
        // PkgID is concatenated as the text "null", giving "/pkgs/null.tmp".
        String pkgPath = HerbAUtil.getInstance().GetPkgPath() + "/" + pkgId + ".tmp"; //임시파일로 우선 저장 한다.
        String sellerName = (String) itemInfo.get("sellerName");
        String rating = (String) itemInfo.get("averageRating");

        // The order id, prices, discount flag and multiple-purchase flag are not set here, so they
        // stay null or false. As a result, IsPurchased returns false until SetAppDetailResponse
        // supplies an orderID.
        imageAppIcon = R.id.image_app_icon;
        appProductId = productId;
        appName = name;
        appSize = contentsSize;
        appPackageId = pkgId;
        appVer = version;
        mStrPkgPath = pkgPath;
        appSellerName = sellerName;
        mAppRating = rating;
        bIsChecked = false;
        mIsValidApp = true;
        mInValidCause = "";
        mIndex = -1;
        mSearchKeyword = "";
        mbNeedUpdate = false;
        downloadStatus = -1;
        installStatus = 2;
        isDisabledView = false;
    }

    /**
     * This overwrites the identity, seller and rating fields and adds the purchase fields. Size,
     * package path, checked state, index, keyword and all status fields are left untouched.
     */
    public void SetAppDetailResponse(Map<String, Object> itemInfo) {
        String productId = (String) itemInfo.get("productID");
        String name = (String) itemInfo.get("productName");
        String pkgId = (String) itemInfo.get("PkgID");
        String version = (String) itemInfo.get("version");
        String orderId = (String) itemInfo.get("orderID");
        String sellingPrice = (String) itemInfo.get("sellingPrice");
        String reducePrice = (String) itemInfo.get("reducePrice");
        String discountFlag = (String) itemInfo.get("discountFlag");
        String sellerName = (String) itemInfo.get("sellerName");
        String rating = (String) itemInfo.get("averageRating");
        String multiplePurchaseYN = (String) itemInfo.get("multiplePurchaseYN");

        imageAppIcon = R.id.image_app_icon;
        appProductId = productId;
        appName = name;
        appPackageId = pkgId;
        appVer = version;
        appOrderId = orderId;
        appSellingPrice = sellingPrice;
        appReducePrice = reducePrice;
        // Only an exact "Y" yields true. Values such as "y", "N", "" or a missing key all give
        // false, and the same rule applies to multiplePurchaseYN below.
        if (discountFlag != null && discountFlag.equals("Y")) {
            appDiscountFlag = true;
        } else {
            appDiscountFlag = false;
        }
        appSellerName = sellerName;

        setAppRating(rating);

        if (multiplePurchaseYN != null && multiplePurchaseYN.equals("Y")) {
            this.multiplePurchaseYN = true;
        } else {
            this.multiplePurchaseYN = false;
        }
    }

    /**
     * An app counts as purchased whenever the order id is non-null, so an empty orderID string
     * still returns true.
     */
    public boolean IsPurchased() {
        if (appOrderId == null) {
            return false;
        } else {
            return true;
        }
    }
}
