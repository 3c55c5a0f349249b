/*
 * Shows the about screen, which has a toolbar with an up arrow and four text rows that open web
 * pages when tapped. onCreate builds each row from an HTML anchor string and gives it a link
 * movement method, so a tap follows the anchor's target. Choosing the toolbar's home item closes
 * the screen.
 */
package com.samsung.android.tizenstoreforretailer.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.R;

public class HerbAAboutTizenAppShareActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_tizen_app_share);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_about);
        // findViewById returns null if the layout has no view with this id, so each setup block is
        // skipped rather than failing.
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("ABOUT TIZEN APP SHARE");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView textViewDisClaimer = (TextView)findViewById(R.id.textView_disclaimer);
        if(textViewDisClaimer != null) {
            String str = "<a href='http://www.naver.com'>Disclaimer</a>";
            // Html.fromHtml turns the anchor into link text. Without the LinkMovementMethod on the
            // next line the text would show as a link, but tapping it would do nothing.
            textViewDisClaimer.setText(Html.fromHtml(str));
            textViewDisClaimer.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView textViewTermsAndConditions = (TextView)findViewById(R.id.textView_TermsAndConditions);
        if(textViewTermsAndConditions != null) {
            String str = "<a href='http://www.naver.com'>Terms and Conditions</a>";
            textViewTermsAndConditions.setText(Html.fromHtml(str));
            textViewTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView textViewPrivacyPolicy = (TextView)findViewById(R.id.textView_PrivacyPolicy);
        if(textViewPrivacyPolicy != null) {
            String str = "<a href='http://www.naver.com'>Privacy Policy</a>";
            textViewPrivacyPolicy.setText(Html.fromHtml(str));
            textViewPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView textViewOpenSourceLicences = (TextView)findViewById(R.id.textView_OpenSourceLicences);
        if(textViewOpenSourceLicences != null) {
            String str = "<a href='http://www.naver.com'>Open source licences</a>";
            textViewOpenSourceLicences.setText(Html.fromHtml(str));
            textViewOpenSourceLicences.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Returns true when the item was handled here. The home (up) item finishes this activity,
     * which goes back to the screen that started it. Every other id goes to the superclass, so its
     * default handling still applies.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // A null item is reported as not handled.
        if (menuItem == null)
            return false;

        boolean bRet = false;

        switch (menuItem.getItemId())
        {
            case android.R.id.home:
            {
                finish();

                bRet = true;
            }
            break;

            default: {
                bRet = super.onOptionsItemSelected(menuItem);
            }
            break;
        }

        return bRet;
    }

    public void onClickUpdate(View v)
    {
    }
}
