/*
 * Binds a List of HerbAItemInfo to share_item rows, showing the icon, name, seller, rating and
 * size, plus a status of "Shared" when getShareStatus is 1 and "To be Shared" otherwise. Items
 * whose getIsValidApp is false are greyed and show their invalid cause in place of the detail
 * fields. Views are looked up with findViewById on every bind, and the list is read by reference,
 * so changes to it show after the list is redrawn.
 */
package com.samsung.android.tizenstoreforretailer.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;
import com.samsung.android.tizenstoreforretailer.R;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.io.File;
import java.util.List;

public class HerbAShareListViewAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<HerbAItemInfo> mList;

    public HerbAShareListViewAdapter(Activity act, List<HerbAItemInfo> objects) {

        // The base context is used only to format sizes; the inflater is taken from the activity
        // itself.
        mContext = act.getBaseContext();
        mList = objects;
        mInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mList.size();
    }

    /**
     * List.get throws IndexOutOfBoundsException for positions outside the list.
     */
    public Object getItem(int nIndex) {
        return mList.get(nIndex);
    }

    /**
     * The id is the position.
     */
    public long getItemId(int nIndex) {
        return nIndex;
    }

    public View getView(int nIndex, View currentView, ViewGroup parent) {
        if (currentView == null) {
            // A row is inflated only when no recycled row is given; otherwise the old row is
            // refilled.
            currentView = mInflater.inflate(R.layout.share_item, parent, false);
        }

        final HerbAItemInfo appInfo = mList.get(nIndex);

        ImageView imgAppIcon = (ImageView) currentView.findViewById(R.id.ImageView_AppIcon);
        TextView txtAppName = (TextView) currentView.findViewById(R.id.TextView_AppName);
        TextView txtSellerName = (TextView) currentView.findViewById(R.id.TextView_SellerName);
        RatingBar ratingBarRating = (RatingBar) currentView.findViewById(R.id.RatingBar_rating);
        TextView txtRating = (TextView) currentView.findViewById(R.id.TextView_rating);
        TextView txtSize = (TextView) currentView.findViewById(R.id.TextView_Size);
        TextView txtStatus = (TextView) currentView.findViewById(R.id.TextView_Status);

        if (appInfo.getAppImgFullPath() == null) {
            imgAppIcon.setImageResource(R.drawable.icon_app);
        } else {
            File imgFile = new File(appInfo.getAppImgFullPath());
            if (imgFile != null && imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                // A file that fails to decode gives a null bitmap, which leaves the icon empty
                // instead of showing icon_app.
                imgAppIcon.setImageBitmap(myBitmap);
            } else {
                imgAppIcon.setImageResource(R.drawable.icon_app);
            }
        }
        txtAppName.setText(appInfo.getAppName());
        txtSellerName.setText(appInfo.getAppSellerName());

        txtRating.setText(appInfo.getAppRating() + " | ");
        txtSize.setText(HerbAUtil.getInstance().GetFormattedSize(mContext,appInfo.getAppSize()));

        // The default text is set first and replaced only for share status 1.
        txtStatus.setText("To be Shared");
        if (appInfo.getShareStatus() == 1) {
            txtStatus.setText("Shared");
        }

        // An invalid item hides every detail field and the status, and its row is marked not
        // clickable.
        if (!appInfo.getIsValidApp()) {
            currentView.setBackgroundColor(Color.parseColor("#E1E1E1"));
            currentView.setClickable(false);
            imgAppIcon.setEnabled(false);
            imgAppIcon.setColorFilter(Color.parseColor("#E1E1E1"), PorterDuff.Mode.MULTIPLY);
            txtAppName.setEnabled(false);
            txtSellerName.setVisibility(View.GONE);
            ratingBarRating.setVisibility(View.GONE);
            txtRating.setVisibility(View.GONE);
            txtSize.setVisibility(View.GONE);
            txtStatus.setVisibility(View.GONE);

            // The cause text is set only when the layout has this view.
            TextView txtInvalidCause = (TextView) currentView.findViewById(R.id.TextView_Unable_Reason);
            if(txtInvalidCause!=null){
                txtInvalidCause.setText(appInfo.getInValidCause());
                txtInvalidCause.setVisibility(View.VISIBLE);
            }
        } else {
            // A recycled row may come from an invalid app: undo what that branch set.
            currentView.setBackgroundColor(Color.TRANSPARENT);
            imgAppIcon.setEnabled(true);
            imgAppIcon.clearColorFilter();
            txtAppName.setEnabled(true);
            txtSellerName.setVisibility(View.VISIBLE);
            ratingBarRating.setVisibility(View.VISIBLE);
            txtRating.setVisibility(View.VISIBLE);
            txtSize.setVisibility(View.VISIBLE);
            txtStatus.setVisibility(View.VISIBLE);
            // Hides any cause text that a recycled invalid row left visible.
            currentView.findViewById(R.id.TextView_Unable_Reason).setVisibility(View.GONE);
        }
        return currentView;
    }
}
