package com.pelverel.greendaylagu;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity
    extends AppCompatActivity
{

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "AndromoAboutActivity";

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or every lookup below returns null.
        setContentView(R.layout.about_layout);

        // Set toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        else
        {
            // A missing toolbar is only logged; getSupportActionBar may then return null, and the
            // whole action bar block is skipped.
            Log.e(TAG, "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHideOnContentScrollEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            // Showing the up arrow is what makes a tap deliver android.R.id.home to
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null)
        {
            // The version resource is passed through Html.fromHtml, so any markup in it is
            // rendered; its argument is whatever AppVersion.getName(this) returns.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getName(this))));
        }
        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null)
        {
            // The bold tags in the argument render only because the formatted string goes through
            // Html.fromHtml; the view is then made visible whatever its layout setting was.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null)
        {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.1/457"));
        }
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null)
        {
            copyright.setText(getString(R.string.about_dialog_copyright, "2018"));
        }
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
        {
            // The notice shows only while Analytics.isEnabled() is true; GONE takes it out of the
            // layout instead of leaving blank space.
            analyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
        }
        View separator = findViewById(R.id.about_separator);
        if (separator != null)
        {
            separator.setVisibility(View.VISIBLE);
        }
        View andromoAbout = findViewById(R.id.about_andromo);
        if (andromoAbout != null)
        {
            // This view and the three looked up after it are always hidden on this screen.
            andromoAbout.setVisibility(View.GONE);
        }
        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null)
        {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null)
        {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null)
        {
            customText.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // After finishing, the call still goes on to the superclass, and its result is
            // returned instead of true.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

}
