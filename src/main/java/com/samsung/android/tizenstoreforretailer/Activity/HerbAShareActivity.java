/*
 * Takes the list of app items passed in the launching intent, numbers each item by its list
 * position, shows the list and starts sharing the valid items through the network manager
 * singleton. For each valid item, ShareApp registers a UI-thread Handler together with the item's
 * package path and index, and StartShareApps triggers the transfer only after all of them are
 * registered. Each message carries a status code in what, a progress value in arg1 and the item
 * index in arg2. Failure codes mark the item invalid. Every message then reaches UpdateProgress,
 * which drives the progress widgets and counts down the items still running until the screen shows
 * completion and the button reads "Done".
 */
package com.samsung.android.tizenstoreforretailer.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.Adapter.HerbAShareListViewAdapter;
import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;
import com.samsung.android.tizenstoreforretailer.R;

import java.util.ArrayList;
import java.util.List;

public class HerbAShareActivity extends Activity {

    private ListView mListView;
    private HerbAShareListViewAdapter mAdapter;
    /**
     * Replaced in onCreate by the intent extra; if that extra is absent this becomes null and no
     * list or sharing is set up.
     */
    private List<HerbAItemInfo> mList = new ArrayList<HerbAItemInfo>();
    /**
     * Number of valid items that have not yet reported 100; set in StartShareApps and decremented
     * in UpdateProgress.
     */
    private int mCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        ImageView imageView = (ImageView)findViewById(R.id.ImageView_ProgressIcon);
        imageView.setColorFilter(Color.parseColor("#3F51B5"), PorterDuff.Mode.MULTIPLY);

        mList = (List<HerbAItemInfo>)getIntent().getSerializableExtra("LastAppList");

        if(mList != null) {
            for (int nIndex = 0; nIndex < mList.size(); nIndex++) {
                HerbAItemInfo appItem = mList.get(nIndex);
                // The index equals the list position, so the arg2 value returned in handler
                // messages can address both mList and the adapter.
                appItem.setIndex(nIndex);

                Log.i("HerbA", "[ShareActivity] === Share Activity  =============================");
                Log.i("HerbA", "[ShareActivity] Product Name : " + appItem.getAppName());
                Log.i("HerbA", "[ShareActivity] Product ID : " + appItem.getAppProductId());
                Log.i("HerbA", "[ShareActivity] Version : " + appItem.getAppVer());
                Log.i("HerbA", "[ShareActivity] Size : " + appItem.getAppSize());
                Log.i("HerbA", "[ShareActivity] pkgPath : " + appItem.getPkgPath());
                Log.i("HerbA", "[ShareActivity] =================================================");
            }

            mAdapter = new HerbAShareListViewAdapter(this, mList);
            if (mAdapter != null) {
                mListView = (ListView) findViewById(R.id.listview_share);
                mListView.setAdapter(mAdapter);
            }

            // Called only after mAdapter is assigned, because UpdateProgress reads items from the
            // adapter.
            StartShareApps();
        }
    }

    @Override
    public void onBackPressed() {
        Log.i("HerbA", "[ShareActivity] onBackPressed");
        // Goes back to the app list with select mode off; FLAG_ACTIVITY_CLEAR_TOP reuses an
        // existing list activity and removes the activities above it.
        Intent intent = new Intent(this, HerbAAppListActivity.class);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("IsSelectMode", false);
            intent.putExtra("FocusTab", 0);
            startActivity(intent);
        }
    }

    /**
     * Counts and registers every non-null valid item first, then starts the shared transfer once.
     * Example: three items with one already invalid gives mCount 2 and two handlers registered
     * before StartSharePkg.
     */
    public void StartShareApps(){
        Log.i("HerbA", "[ShareActivity] StartShareApps");
        HerbAItemInfo appItem;
        mCount = 0;
        for(int nIndex=0 ; nIndex<mList.size() ; nIndex++){
            appItem = mList.get(nIndex);
            if(appItem != null) {
                if (appItem.getIsValidApp()) {
                    mCount++;
                    ShareApp(appItem);
                }
            }
        }
        HerbANetworkManager.GetInstance().StartSharePkg();
    }

    public void ShareApp( HerbAItemInfo appItem ) {
        Log.i("HerbA", "[ShareActivity] ShareApp");

        // Built with the no-argument constructor on the calling thread, so with onCreate as caller
        // handleMessage runs on the UI thread and may touch views.
        Handler handle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    // Codes 0 and 1 only report progress; any other code invalidates the item, and
                    // codes 2 to 8 also set a readable cause, while unknown codes leave the cause
                    // as it was.
                    if (msg.what != 0 && msg.what != 1) {
                        HerbAItemInfo itemInfo = mList.get(msg.arg2);
                        itemInfo.setIsValidApp(false);
                        if( msg.what == 2 ){
                            itemInfo.setInValidCause("Current version exist among shared apps");
                        }
                        else if( msg.what ==3 ){
                            itemInfo.setInValidCause("Higher version exist among shared apps");
                        }
                        else if( msg.what==4 ){
                            itemInfo.setInValidCause("Current version exist among installed apps");
                        }
                        else if( msg.what==5 ){
                            itemInfo.setInValidCause("Higher version exist among installed apps");
                        }
                        else if( msg.what==6 ){
                            itemInfo.setInValidCause("Device incompatibility.");
                        }
                        else if( msg.what==7 ){
                            itemInfo.setInValidCause("Insufficient storage space.");
                        }
                        else if( msg.what==8 ){
                            itemInfo.setInValidCause("Internal Error");
                        }
                        // Still forwarded so the list refreshes to show the invalid state and
                        // cause.
                        UpdateProgress(msg);
                    }
                    else {
                        UpdateProgress(msg);
                    }
                }
            }
        };
        Log.i("HerbA", "[ShareActivity] FilePath: "+appItem.getPkgPath());
        HerbANetworkManager.GetInstance().SetInfoSharePkg(handle, appItem.getPkgPath(), appItem.getIndex());
    }

    /**
     * arg1 selects the display state: 0 shows an indeterminate "preparing" bar, 1 to 99 a
     * determinate bar with percentage, and 100 marks the item shared. Other values only refresh
     * the list. Example: with mCount 2, the first item reaching 100 leaves mCount 1 and changes
     * nothing else; the second brings it to 0 and switches to the completed view.
     */
    public void UpdateProgress( Message msg ){
        Log.i("HerbA", "[ShareActivity] UpdateProgress");
        Log.i("HerbA", "[ShareActivity] Index : "+msg.arg2);
        Log.i("HerbA", "[ShareActivity] Value : "+msg.arg1);
        if( msg != null ) {
            int nValue = msg.arg1;
            int nIndex = msg.arg2;

            TextView txtStatus = (TextView) findViewById(R.id.TextView_ProgressStatus);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar_Bar);
            TextView txtAppName = (TextView) findViewById(R.id.TextView_ProgressBarAppName);
            TextView txtPercentage = (TextView) findViewById(R.id.TextView_ProgressBarPercentage);
            // Looked up by arg2, which relies on the positions assigned in onCreate matching the
            // adapter order.
            HerbAItemInfo item = (HerbAItemInfo)mAdapter.getItem(nIndex);

            if (nValue == 0) {
                txtStatus.setText("Preparing to share...");
                progressBar.setIndeterminate(true);
                txtAppName.setText("Events");
                txtPercentage.setVisibility(View.INVISIBLE);
            }
            else if (nValue > 0 && nValue < 100 ) {
                txtStatus.setText("Sharing...");
                progressBar.setIndeterminate(false);
                progressBar.setProgress(nValue);
                txtAppName.setText(item.getAppName());
                txtPercentage.setVisibility(View.VISIBLE);
                txtPercentage.setText(nValue + " %");
                // Share status 0 means in progress; 1 is set below when the item reaches 100.
                item.setShareStatus(0);
            }
            else if (nValue == 100) {
                item.setShareStatus(1);
                mCount--;
                if( mCount == 0 ) {
                    ImageView imageView = (ImageView) findViewById(R.id.ImageView_ProgressIcon);
                    imageView.setImageResource(R.drawable.ic_share_complete);
                    imageView.setColorFilter(Color.parseColor("#3F51B5"), PorterDuff.Mode.MULTIPLY);

                    txtStatus.setVisibility(View.INVISIBLE);
                    txtAppName.setVisibility(View.INVISIBLE);
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(100);

                    txtPercentage.setVisibility(View.VISIBLE);
                    txtPercentage.setText("Complete");

                    Button cancel_button = (Button) findViewById(R.id.button_share_cancel);
                    // The new label is what onClickCancelButton checks to decide how to return to
                    // the app list.
                    cancel_button.setText("Done");
                }
            }

            // Runs for every message so rows reflect status and validity changes.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Decides by the button label: "Cancel" while sharing returns to the app list in select mode,
     * and any other label, such as "Done" after completion, returns with select mode off.
     */
    public void onClickCancelButton(View view){
        Log.i("HerbA", "[ShareActivity] onClickCancelButton");
        boolean isSelectMode = false;

        Button cancel_button = (Button)findViewById(R.id.button_share_cancel);
        if( cancel_button.getText().equals("Cancel") ) {
            Log.i("HerbA", "[ShareActivity] Button Title Cancel");
            isSelectMode = true;
        }

        Intent intent = new Intent(this, HerbAAppListActivity.class);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("IsSelectMode", isSelectMode);
            intent.putExtra("FocusTab", 0);
            startActivity(intent);
        }
    }

}
