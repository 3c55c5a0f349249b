/*
 * Holds the child views of one list row. HerbAListViewAdapter.getView finds them once when it
 * inflates the row and stores the holder as the row's tag, so a recycled row skips the lookups.
 */
package com.samsung.android.tizenstoreforretailer.Adapter;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

public class HerbAItemViewHolder {

    ImageButton buttonDownload;

    ImageView imgAppIcon;

    TextView txtAppName;
    TextView txtAppSize;
    ProgressBar progressBar;
    RatingBar ratingRating;
    TextView txtAppRating;
    TextView txtStatus;
    TextView txtSellerName;
    ImageButton imgCancel;
    CheckBox checkBox;
}
