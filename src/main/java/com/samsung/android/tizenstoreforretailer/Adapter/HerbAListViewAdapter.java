/*
 * Binds a caller-owned ArrayList of HerbAItemInfo to list rows. getView inflates or recycles a row
 * and caches its children in a HerbAItemViewHolder kept as the row's tag. It then fills the icon,
 * the name with any search keyword highlighted, the seller, rating and size, lays the row out by
 * download status, and finally applies the disabled look or the select-mode checkbox. Clickable
 * children carry their list position as their tag; onClick and onTouch read it back and pass the
 * item's own getIndex, not the position, to the registered listeners.
 */
package com.samsung.android.tizenstoreforretailer.Adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;
import com.samsung.android.tizenstoreforretailer.R;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class HerbAListViewAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener {
    /**
     * Receives the getIndex of each item that getView binds, when that index is above -1.
     */
    public interface OnRealizeViewListener {
        public void onScrollListView(int index);
    }

    /**
     * Receives an item's getIndex together with the id of the tapped child: the checkbox, the
     * cancel button or the download button.
     */
    public interface OnListViewItemClickListener {
        public void onClickListViewItem(int index, int viewId);
    }

    /**
     * Receives raw touch events on a row's cancel button, together with the item's getIndex.
     */
    public interface OnListViewItemTouchListener {
        public void onTouchListViewItem(int index, View v, MotionEvent event);
    }

    private Context context;
    /**
     * The caller's list is kept by reference, so addItem, addAppItem and removeItem change it in
     * place; the adapter never calls notifyDataSetChanged itself.
     */
    private ArrayList<HerbAItemInfo> itemArrayList;
    /**
     * Layout resource inflated for new rows; it must contain every id looked up in getView,
     * because the holder's views are used without null checks.
     */
    private int layout;

    private OnRealizeViewListener mListener = null;
    private OnListViewItemClickListener mClickListener = null;
    private OnListViewItemTouchListener mTouchListener = null;

    /**
     * Read only in getView, so a change made through setSelectMode shows on the next redraw.
     */
    private boolean mIsSelectMode = false;

    public HerbAListViewAdapter(Context c, int layout, ArrayList<HerbAItemInfo> v) {
        this.context = c;
        this.itemArrayList = v;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return itemArrayList.size();
    }

    @Override
    public HerbAItemInfo getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        if (itemArrayList != null && itemArrayList.size() > 0 && itemArrayList.size() > position) {
            return itemArrayList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts when earlier items are removed.
        return position;
    }

    public void addItem(Map<String, Object> itemMap) {
        if (itemMap != null) {
            // Wraps the map in a new HerbAItemInfo; a null map adds nothing.
            HerbAItemInfo app = new HerbAItemInfo(itemMap);
            if (app != null && itemArrayList != null) {
                itemArrayList.add(app);
            }
        }
    }

    public void addAppItem(HerbAItemInfo app) {
        if (app != null && itemArrayList != null) {
            itemArrayList.add(app);
        }
    }

    public void removeItem(int nPosition) {
        if (itemArrayList != null) {
            // Later items move down one place, and rows already drawn keep their old position tags
            // until the list is redrawn. A position out of range throws IndexOutOfBoundsException.
            itemArrayList.remove(nPosition);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        HerbAItemViewHolder holder = null;
        // With no list, or no item at this position, the recycled view is returned unchanged, and
        // it may be null.
        if (itemArrayList == null) {
            return v;
        }

        int nArraySize = itemArrayList.size();
        if (nArraySize <= 0 || nArraySize <= position) {
            return v;
        }

        final HerbAItemInfo appItem = itemArrayList.get(position);
        if (appItem == null) {
            return v;
        }

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                // attachToRoot is false because the ListView adds the row itself; parent is passed
                // only so the layout's params are resolved.
                v = inflater.inflate(layout, parent, false);
                if (v != null) {
                    holder = new HerbAItemViewHolder();

                    if (holder != null) {
                        holder.imgAppIcon = (ImageView) v.findViewById(R.id.image_app_icon);
                        holder.txtAppName = (TextView) v.findViewById(R.id.text_app_name);
                        holder.txtAppSize = (TextView) v.findViewById(R.id.text_app_size);
                        holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                        holder.txtStatus = (TextView) v.findViewById(R.id.text_app_status);

                        holder.txtSellerName = (TextView) v.findViewById(R.id.text_seller_name);
                        holder.ratingRating = (RatingBar) v.findViewById(R.id.RatingBar_rating);
                        holder.txtAppRating = (TextView) v.findViewById(R.id.TextView_rating);
                        holder.imgCancel = (ImageButton) v.findViewById(R.id.image_cancel);
                        holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox_app_select);
                        holder.buttonDownload = (ImageButton) v.findViewById(R.id.button_download);
                        v.setTag(holder);
                    }
                }
            }
        } else {
            // A recycled row already holds its children in the tag set when it was inflated.
            holder = (HerbAItemViewHolder) v.getTag();
        }
        // The bundled icon_app is shown when there is no path, the file is missing or decoding
        // fails; otherwise the file is decoded again on every bind.
        if (appItem.getAppImgFullPath() == null) {
            holder.imgAppIcon.setImageResource(R.drawable.icon_app);
        } else {
            File imgFile = new File(appItem.getAppImgFullPath());
            if (imgFile != null && imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if (myBitmap != null) {
                    holder.imgAppIcon.setImageBitmap(myBitmap);
                } else {
                    holder.imgAppIcon.setImageResource(R.drawable.icon_app);
                }

            } else {
                holder.imgAppIcon.setImageResource(R.drawable.icon_app);
            }
        }
        holder.imgCancel.setImageResource(R.drawable.ic_cancel);
        // getSearchKeyword must not be null; an empty keyword shows the plain name.
        if (appItem.getSearchKeyword().isEmpty()) {
            holder.txtAppName.setText(appItem.getAppName());
        } else {
            String strSearchKeyword = appItem.getSearchKeyword();
            String strAppName = appItem.getAppName();

            // Highlight the matched search keyword in the app name
            int startPos = strAppName.toLowerCase(Locale.US).indexOf(strSearchKeyword.toLowerCase(Locale.US));
            // Example: the name "Photo Editor" with the keyword "edit" gives startPos 6 in "photo
            // editor" and endPos 10, so "Edit" is styled. endPos is unused when nothing matches.
            int endPos = startPos + strSearchKeyword.length();

            if (startPos != -1) {
                Spannable spannable = new SpannableString(strAppName);
                if (spannable != null) {
                    // A single empty state set matches every view state, so the span is blue in
                    // all states.
                    ColorStateList blueColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.BLUE});
                    if (blueColor != null) {
                        // Arguments: no font family, bold style, size -1 to keep the text's own
                        // size, blue text and no link color.
                        TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, blueColor, null);
                        if (highlightSpan != null) {
                            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
                            // span.
                            spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.txtAppName.setText(spannable);
                        }
                    }

                }
            } else {
                holder.txtAppName.setText(appItem.getAppName());
            }
        }

        holder.txtSellerName.setText(appItem.getAppSellerName());

        holder.txtAppRating.setText(appItem.getAppRating() + " | ");
        // The size text is formatted through HerbAUtil with the adapter's context.
        holder.txtAppSize.setText(HerbAUtil.getInstance().GetFormattedSize(context,appItem.getAppSize()));


        // Rows are recycled, so each branch sets the visibility of every view it uses; a status
        // not listed falls to default and keeps whatever layout the recycled row last had. Status
        // -1 shows the details and picks the button by install status, 1 shows "Downloaded", 2
        // shows the button, and 0 and 3 replace rating and size with a progress bar and a cancel
        // button.
        switch (appItem.getDownloadStatus()) {
            case -1:
                holder.txtSellerName.setVisibility(View.VISIBLE);
                holder.ratingRating.setVisibility(View.VISIBLE);
                holder.txtAppRating.setVisibility(View.VISIBLE);
                holder.txtAppSize.setVisibility(View.VISIBLE);
                holder.imgCancel.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.txtStatus.setText("");

                // Install status 0 hides the button, 1 shows the update icon, 2 shows the download
                // icon, and any other value hides the button and clears the status text.
                if (appItem.getInstallStatus() == 0) {
                    holder.buttonDownload.setVisibility(View.GONE);
                    holder.txtStatus.setText("Downloaded");
                } else if (appItem.getInstallStatus() == 1) {
                    holder.buttonDownload.setImageResource(R.drawable.ic_list_update);
                    holder.buttonDownload.setVisibility(View.VISIBLE);
                    holder.txtStatus.setText("Update");
                } else if (appItem.getInstallStatus() == 2) {
                    holder.buttonDownload.setImageResource(R.drawable.ic_list_download);
                    holder.buttonDownload.setVisibility(View.VISIBLE);
                    holder.txtStatus.setText("Download");
                } else {
                    holder.buttonDownload.setVisibility(View.GONE);
                    holder.txtStatus.setText("");
                }
                break;
            case 1:
                holder.txtStatus.setText("Downloaded");
                holder.txtSellerName.setVisibility(View.VISIBLE);
                holder.ratingRating.setVisibility(View.VISIBLE);
                holder.txtAppRating.setVisibility(View.VISIBLE);
                holder.txtAppSize.setVisibility(View.VISIBLE);
                holder.imgCancel.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.buttonDownload.setVisibility(View.INVISIBLE);
                break;
            case 2:
                holder.txtStatus.setText("");
                holder.txtSellerName.setVisibility(View.VISIBLE);
                holder.ratingRating.setVisibility(View.VISIBLE);
                holder.txtAppRating.setVisibility(View.VISIBLE);
                holder.txtAppSize.setVisibility(View.VISIBLE);
                holder.imgCancel.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.buttonDownload.setVisibility(View.VISIBLE);
                break;
            case 0:
                holder.txtSellerName.setVisibility(View.VISIBLE);
                holder.ratingRating.setVisibility(View.INVISIBLE);
                holder.txtAppRating.setVisibility(View.INVISIBLE);
                holder.txtAppSize.setVisibility(View.INVISIBLE);
                // Status 0 uses a determinate bar; status 3 below uses an indeterminate bar in the
                // same layout.
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setIndeterminate(false);
                holder.imgCancel.setVisibility(View.VISIBLE);
                holder.txtStatus.setText("");
                holder.buttonDownload.setVisibility(View.INVISIBLE);
                break;
            case 3:
                holder.txtSellerName.setVisibility(View.VISIBLE);
                holder.ratingRating.setVisibility(View.INVISIBLE);
                holder.txtAppRating.setVisibility(View.INVISIBLE);
                holder.txtAppSize.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setIndeterminate(true);
                holder.imgCancel.setVisibility(View.VISIBLE);
                holder.txtStatus.setText("");
                holder.buttonDownload.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        // A disabled item gets a grey background, a tinted icon, a disabled download button and an
        // unchecked, disabled checkbox. No listeners are set in this branch, and a disabled button
        // or checkbox receives no clicks.
        if (appItem.isDisabledView()) {
            v.setBackgroundColor(Color.parseColor("#E1E1E1"));
            holder.imgAppIcon.setEnabled(false);
            holder.imgAppIcon.setColorFilter(Color.parseColor("#E1E1E1"), PorterDuff.Mode.MULTIPLY);
            holder.buttonDownload.setEnabled(false);

            holder.checkBox.setChecked(false);
            holder.checkBox.setEnabled(false);
            // The cancel button may show here too, so it must name this row
            holder.imgCancel.setTag(position);
            // In select mode the grey look and the disabled checkbox stay; otherwise the
            // background and icon are reset, so a disabled item looks greyed only in select mode.
            // Example: isDisabledView true with select mode off ends with a white background and
            // no color filter.
            if (mIsSelectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                v.setBackgroundColor(Color.WHITE);
                holder.imgAppIcon.setEnabled(true);
                holder.imgAppIcon.clearColorFilter();
                holder.checkBox.setVisibility(View.GONE);
            }
        } else {
            v.setBackgroundColor(Color.WHITE);
            holder.imgAppIcon.setEnabled(true);
            holder.imgAppIcon.clearColorFilter();
            if (mIsSelectMode) {
                holder.checkBox.setEnabled(true);
                holder.checkBox.setVisibility(View.VISIBLE);
                // The tag is the position that onClick reads back. setChecked copies the model
                // state and, not being a click, does not call onClick.
                holder.checkBox.setTag(position);
                holder.checkBox.setChecked(appItem.getChecked());
                holder.checkBox.setOnClickListener(this);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setChecked(false);
                holder.checkBox.setEnabled(false);
            }

            // The cancel button gets both listeners; onTouch returns false, so the click still
            // follows the touch.
            holder.imgCancel.setOnClickListener(this);
            holder.imgCancel.setOnTouchListener(this);
            holder.imgCancel.setTag(position);

            holder.buttonDownload.setEnabled(true);
            holder.buttonDownload.setOnClickListener(this);
            holder.buttonDownload.setTag(position);
        }

        // Fires on every bind, including rebinds of rows already on screen, so the listener may
        // receive the same index repeatedly.
        if (mListener != null && v != null && appItem.getIndex() > -1) {
            mListener.onScrollListView(appItem.getIndex());
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        final int position;
        final int viewId;

        // Tags are the Integer positions set in getView. mClickListener is called without a null
        // check, so it must be registered before rows can be tapped.
        position = (Integer) v.getTag();
        viewId = v.getId();

        switch (viewId) {
            case R.id.checkBox_app_select:
                CheckBox checkBox = (CheckBox) v;
                final HerbAItemInfo appItemInfo = itemArrayList.get(position);
                if (appItemInfo != null) {
                    // The item's checked flag is updated before the callback, so the listener sees
                    // the new state.
                    appItemInfo.setChecked(checkBox.isChecked());
                    // Passes the item's own index, not its list position.
                    mClickListener.onClickListViewItem(appItemInfo.getIndex(), viewId);
                }
                break;
            case R.id.image_cancel: {
                final HerbAItemInfo appItem = itemArrayList.get(position);
                mClickListener.onClickListViewItem(appItem.getIndex(), viewId);
            }
            break;
            case R.id.button_download: {
                final HerbAItemInfo appItem = itemArrayList.get(position);
                mClickListener.onClickListViewItem(appItem.getIndex(), viewId);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v != null) {
            // In getView only cancel buttons get this listener; the tag is the row position.
            final int position = (Integer) v.getTag();
            switch (v.getId()) {
                case R.id.image_cancel:
                case R.id.button_download:
                    final HerbAItemInfo appItem = itemArrayList.get(position);
                    if (appItem != null && mTouchListener != null) {
                        mTouchListener.onTouchListViewItem(appItem.getIndex(), v, event);
                    }
                    break;
                default:
                    break;
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }

    public void setOnRealizeViewListener(OnRealizeViewListener eventListener) {
        mListener = eventListener;
    }

    public void setOnClickListViewItemListener(OnListViewItemClickListener eventListener) {
        mClickListener = eventListener;
    }

    public void setOnTouchListViewItemListener(OnListViewItemTouchListener eventListener) {
        mTouchListener = eventListener;
    }

    /**
     * Takes effect on the next getView, so the caller must redraw the list.
     */
    public void setSelectMode(boolean bEnable) {
        mIsSelectMode = bEnable;
    }

    public boolean isSelectMode() {
        return mIsSelectMode;
    }
}
