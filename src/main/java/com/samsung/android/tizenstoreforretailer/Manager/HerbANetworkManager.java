/*
 * Forwards every network job to one of four worker threads held by a single shared instance. The
 * first GetInstance call builds that instance and starts all four workers. SendXmlRequest turns a
 * request's type and its parameter object's public fields into XML and hands it to the XML worker
 * together with the caller's handler and an extraData value. Callers then pass the reply text to
 * RespXmlParser, which turns it into one map per record. Image, package and share calls only pass
 * their arguments to the matching thread, and cancels go to the package thread.
 */
package com.samsung.android.tizenstoreforretailer.Manager;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.samsung.android.tizenstoreforretailer.Network.HttpComm.HerbAHttpCommImg;
import com.samsung.android.tizenstoreforretailer.Network.HttpComm.HerbAHttpCommPkg;
import com.samsung.android.tizenstoreforretailer.Network.HttpComm.HerbAHttpCommXml;
import com.samsung.android.tizenstoreforretailer.Network.SocketComm.HerbASocketCommPkg;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAPkgInfo;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamBase;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the four worker threads and hands them their work. A request is
 * <request type="TYPE"><param name="field">value</param>...</request>, one param per public field
 * of its HerbAReqParam object; a response is <response><list><value name="key">v</value>...</list>...</response>,
 * or <response errorCode="n">...</response> on an error.
 */
public class HerbANetworkManager {
    public enum ReqType {
        COUNTRY_SEARCH,
        GETPRODUCTSET_LIST,
        PRODUCT_DETAIL,
        EASYBUY_PURCHASE,
        DOWNLOAD,
        ODC_STATS_DATA,
        SEARCH_PRODUCT_LIST
    }

    private static HerbANetworkManager mInstance;

    private HerbAHttpCommXml mHttpCommXml;
    private HerbAHttpCommImg mHttpCommImg;
    private HerbAHttpCommPkg mHttpCommPkg;
    private HerbASocketCommPkg mSocketCommPkg;

    /**
     * Synchronized so that two first callers cannot each build an instance with its own set of
     * threads.
     */
    public static synchronized HerbANetworkManager GetInstance() {
        if (mInstance == null) {
            mInstance = new HerbANetworkManager();
            mInstance.RestartHttpCommXml();
            mInstance.RestartHttpCommImg();
            mInstance.RestartHttpCommPkg();
            mInstance.RestartSocketCommPkg();
        }
        return mInstance;
    }

    /**
     * Each Restart method replaces the field with a newly started thread and does not stop the one
     * it replaces.
     */
    public void RestartHttpCommXml() {
        mHttpCommXml = new HerbAHttpCommXml();
        mHttpCommXml.start();
    }

    public void RestartHttpCommImg() {
        mHttpCommImg = new HerbAHttpCommImg();
        mHttpCommImg.start();
    }

    public void RestartHttpCommPkg() {
        mHttpCommPkg = new HerbAHttpCommPkg();
        mHttpCommPkg.start();
    }

    public void RestartSocketCommPkg() {
        mSocketCommPkg = new HerbASocketCommPkg();
        mSocketCommPkg.start();
    }

    public void SendXmlRequest(Handler handler, ReqType type, HerbAReqParamBase param, int extraData) {
        // The enum name becomes the type attribute, e.g. type="SEARCH_PRODUCT_LIST".
        StringBuilder reqXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request type=\"" + type + "\">");
        try {
            // A country search ignores param and sends only the MCC from HerbAUtil.getMcc().
            if (type == ReqType.COUNTRY_SEARCH) {
                AppendParam(reqXml, "mcc", HerbAUtil.getInstance().getMcc());
            } else {
                // getFields lists public fields, inherited ones included, and Java fixes no order
                // for them; a null field is sent as the text "null" through String.valueOf.
                // Example: mKeyword "tv" gives <param name="mKeyword">tv</param>.
                for (Field field : param.getClass().getFields()) {
                    AppendParam(reqXml, field.getName(), String.valueOf(field.get(param)));
                }
            }
        } catch (IllegalAccessException e) {
            // After a failed field read, the request is still closed and sent with the params
            // built so far.
            Log.i("HerbA", "[HerbANetworkManager] SendXmlRequest() : " + e);
        }
        reqXml.append("</request>");
        // The final flag is true only for a country search, so the XML worker can tell that
        // request from the others.
        mHttpCommXml.SetInfoXmlDL(handler, reqXml.toString(), extraData, type == ReqType.COUNTRY_SEARCH);
    }

    private void AppendParam(StringBuilder reqXml, String name, String value) {
        // Only the value is escaped, so a keyword "a&b" is sent as "a&amp;b"; names come from Java
        // field names.
        reqXml.append("<param name=\"").append(name).append("\">").append(TextUtils.htmlEncode(value)).append("</param>");
    }

    public List<Map<String, Object>> RespXmlParser(String respXml) {
        List<Map<String, Object>> itemMapList = new ArrayList<Map<String, Object>>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(respXml));
            Map<String, Object> itemMap = null;
            // Only start tags matter; text is read through nextText on each value tag.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // An errorCode on the response discards the whole reply, even lists already read.
                if (parser.getName().equals("response") && parser.getAttributeValue(null, "errorCode") != null) {
                    Log.i("HerbA", "[HerbANetworkManager] errorCode : " + parser.getAttributeValue(null, "errorCode"));
                    return null;
                } else if (parser.getName().equals("list")) {
                    // Each list starts a new record; value tags before the first list are skipped
                    // because itemMap is still null.
                    itemMap = new HashMap<String, Object>();
                    itemMapList.add(itemMap);
                } else if (parser.getName().equals("value") && itemMap != null) {
                    // A repeated name in one record keeps the last value. Example: <list><value
                    // name="a">1</value></list><list/> gives [{a=1}, {}].
                    itemMap.put(parser.getAttributeValue(null, "name"), parser.nextText());
                }
            }
        } catch (Exception e) {
            // Malformed XML, a null reply string and any other failure all give null, the same
            // result as an error response.
            Log.i("HerbA", "[HerbANetworkManager] RespXmlParser() : " + e);
            return null;
        }
        // A reply with no list elements gives an empty list, not null.
        return itemMapList;
    }

    public void SendImgRequest(Handler handler, String imgUrl, String imgFileName) {
        mHttpCommImg.SetInfoImgDL(handler, imgUrl, imgFileName);
    }

    public void SendPkgRequest(Handler handler, String downloadUrl, HerbAPkgInfo pkgInfo) {
        mHttpCommPkg.SetInfoPkgDL(handler, downloadUrl, pkgInfo);
    }

    public void CancelPkgRequest(String pkgId) {
        mHttpCommPkg.CancelPkgDL(pkgId);
    }

    public void CancelAllPkgRequest() {
        mHttpCommPkg.CancelAllPkgDL();
    }

    /** A share session that ended on a failed check leaves its thread finished: start a new one */
    public void SetInfoSharePkg(Handler handler, String pkgPath, int extraData) {
        if (!mSocketCommPkg.isAlive()) {
            RestartSocketCommPkg();
        }
        mSocketCommPkg.SetInfoSharePkg(handler, pkgPath, extraData);
    }

    public void StartSharePkg() {
        // Goes to whichever share thread is current, which SetInfoSharePkg may just have replaced.
        mSocketCommPkg.StartSharePkg();
    }
}
