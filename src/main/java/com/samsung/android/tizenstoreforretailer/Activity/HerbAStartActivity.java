/*
 * Entry screen that routes the user by the "Setting" preferences: on first launch it shows the
 * start layout and clears the FirstStart flag, and on later launches it goes straight to the app
 * list if an MCC is stored or to country selection otherwise, closing itself either way. The start
 * button reads the SIM's MCC. If the MCC is in a fixed set, it sends a country search request
 * through the network manager with a Handler and shows a progress dialog. A successful reply saves
 * the first result's countryURL and opens the app list. Any other MCC goes to manual country
 * selection.
 */
package com.samsung.android.tizenstoreforretailer.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.R;

import java.util.List;
import java.util.Map;

public class HerbAStartActivity extends Activity {

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getSharedPreferences("Setting",MODE_PRIVATE);
        if( pref != null ) {
            // Defaults to true, so a missing key counts as a first start.
            Boolean bFirst = pref.getBoolean("FirstStart", true);
            String strMcc = pref.getString("MCC", "");

            if (bFirst) {
                setContentView(R.layout.activity_start);

                //Set FirstStart Value To False
                SharedPreferences.Editor editor = pref.edit();
                if( editor != null ) {
                    editor.putBoolean("FirstStart", false);
                    // commit writes synchronously, so the flag is stored before the user leaves
                    // this screen.
                    editor.commit();
                }
            }
            else {
                if(strMcc != null && strMcc.isEmpty() == false) {
                    //Focus App List Tab
                    Intent intent = new Intent(HerbAStartActivity.this, HerbAAppListActivity.class);
                    if (intent != null) {
                        intent.putExtra("IsSelectMode", false);
                        intent.putExtra("FocusTab", 0);
                        startActivity(intent);
                    }
                }
                else {
                    Intent intent = new Intent(HerbAStartActivity.this, HerbACountrySelectActivity.class);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                // Finished on both routing paths so Back does not return to this screen.
                finish();
            }
        }
    }

    public void onClickStartButton( View view ){

        // null when there is no telephony service or the SIM operator string is shorter than three
        // characters; the null check below then sends the user to manual selection.
        String strDeviceMCC = getMcc(this);
        Boolean bIsEssentialCountryMcc = getIsEssentialCountryMcc(strDeviceMCC);

        if( strDeviceMCC != null && bIsEssentialCountryMcc) {
            Handler xmlHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg != null) {
                        // Only what == 0 is handled; arg1 == 1 means success with the response
                        // text in obj, and any other arg1 dismisses the dialog and shows the error
                        // toast.
                        if (msg.what == 0) {
                            if (msg.arg1 == 1) {

                                //Hide Progress Dialog
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }

                                HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                                if(netMgr != null) {
                                    List<Map<String, Object>> itemMapList = netMgr.RespXmlParser(msg.obj.toString());
                                    if (itemMapList != null && itemMapList.size() > 0) {
                                        // Only the first parsed entry is used; its countryURL is
                                        // stored even if that key is missing and the value is
                                        // null.
                                        String strCountryURL = (String) itemMapList.get(0).get("countryURL");
                                        Log.i("HerbA", "[HerbAStartActivity] countryURL : " + strCountryURL);

                                        //Save CountryURL to Preference
                                        SharedPreferences pref = getSharedPreferences("Setting", MODE_PRIVATE);
                                        if (pref != null) {
                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putString("countryURL", strCountryURL);
                                            editor.commit();
                                        }

                                        //Focus App List Tab
                                        Intent intent = new Intent(HerbAStartActivity.this, HerbAAppListActivity.class);
                                        intent.putExtra("IsSelectMode", false);
                                        intent.putExtra("FocusTab", 0);
                                        startActivity(intent);

                                        finish();   //kill ActivityStart
                                    } else{
                                        Log.i("HerbA", "[HerbAStartActivity] Error");
                                        ShowErrorToastPopup();
                                    }
                                }
                            } else {
                                //Hide Progress Dialog, the search failed
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                                ShowErrorToastPopup();
                            }
                        }
                    }
                }
            };

            HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
            if(netMgr != null) {
                netMgr.SendXmlRequest(xmlHandler, HerbANetworkManager.ReqType.COUNTRY_SEARCH, null, 0);
            }

            //Show Progress Dialog
            if (mProgressDialog != null) {
                // Any earlier dialog is dismissed before a new one is shown, so repeated taps do
                // not stack dialogs; the new one is cancelable by the user.
                mProgressDialog.dismiss();
            }
            mProgressDialog = ProgressDialog.show(this, "", "Country Search...", true, true /* Cancelable */);
        }
        else
        {
            Intent intent = new Intent(HerbAStartActivity.this, HerbACountrySelectActivity.class);
            if (intent != null) {
                startActivity(intent);
            }
            finish();   //kill ActivityStart
        }
    }

    /**
     * getSimOperator returns the MCC followed by the MNC, so the first three characters are the
     * MCC. Example: "40445" yields "404", and exactly "404" is returned unchanged.
     */
    public String getMcc(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);

        if(tel != null ) {
            String networkOperator = tel.getSimOperator();
            if (networkOperator != null && networkOperator.length() >= 3) {
                if( networkOperator.length() == 3 ){
                    Log.i( "HerbA", "[HerbAStartActivity] Device Mcc :"+ networkOperator);
                    return networkOperator;
                }
                else {
                    Log.i( "HerbA", "[HerbAStartActivity] Device Mcc :"+ networkOperator.substring(0, 3));
                    return networkOperator.substring(0, 3);
                }
            }
        }

        return null;
    }


    /**
     * True only for an exact match with one of the eight listed three-digit codes; null or empty
     * input returns false.
     */
    public boolean getIsEssentialCountryMcc(final String strMcc) {
          if(strMcc != null && strMcc.length() > 0) {
              boolean bRet = false;

              //404 : IND, 429 : NPL, 413 : LKA, 621 : NGA
              //470 : BGD, 639 : KEN, 510 : IDN, 655 : ZAF
              if (strMcc.equals("404") || strMcc.equals("429") ||
                      strMcc.equals("413") || strMcc.equals("470") ||
                      strMcc.equals("621") || strMcc.equals("639") ||
                      strMcc.equals("510") || strMcc.equals("655")) {
                  bRet = true;
              }
              return bRet;
          }
          else
              return false;
    }


    public void ShowErrorToastPopup(){
        // Shown for both a failed search and an empty result; the activity stays open so the user
        // can retry.
        Toast.makeText(this, "Country Search Fail!!\n"+ "Please, Try again...", Toast.LENGTH_LONG).show();
    }



}
