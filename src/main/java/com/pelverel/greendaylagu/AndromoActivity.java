/*
 * Base activity for the app's screens. onCreate lets the subclass set its layout, installs
 * R.id.toolbar as the action bar when isToolbarEnabled allows it, and shows the up arrow only if
 * isParentReachable agrees. onPostCreate then calls onToolbarSwatchReady(-1, -1) once, after the
 * layout exists, so subclasses can colour their views. Up navigation restarts the first loadable
 * class from getParentClassNamesArray. Every other hook returns a plain default until a subclass
 * overrides it.
 */
package com.pelverel.greendaylagu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content and the toolbar, shows the up arrow when the parent
 * screen is reachable, and holds the About entry of the options menu.
 */
public abstract class AndromoActivity
    extends AppCompatActivity
{

    /**
     * Tells whether the parent that a screen names can be started.
     */
    static class ParentChecker
    {
        /**
         * True when at least one of the activity's parent class names can be loaded. With the base
         * class's empty array the answer is always false.
         */
        boolean isReachable(AndromoActivity activity, String style)
        {
            return getParentClass(activity.getParentClassNamesArray()) != null;
        }
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because findViewById searches the layout that the
        // subclass sets here.
        setContentView();

        if (isToolbarEnabled())
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }
        }
        // Read after setSupportActionBar. It is the toolbar's bar when one was installed,
        // otherwise the theme's own bar, or null if neither exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The content is in place now; no swatch is taken from an image, so both colours are -1.
        onToolbarSwatchReady(-1, -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Passes on to the overload with showSettings false. That overload inflates andromo_menu,
        // and subclasses can override it.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings)
    {
        inflater.inflate(R.menu.andromo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.about)
        {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Home is handled only when a parent is reachable, which also means getParentClass below
        // finds a loadable class.
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent intent = new Intent(this, getParentClass(getParentClassNamesArray()));
            // CLEAR_TOP reuses a parent instance already on the back stack and removes the screens
            // above it. finish then closes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tries the names in array order and returns the first one that loads. Null when the array is
     * empty or no name loads.
     */
    private static Class<?> getParentClass(String[] classNames)
    {
        for (String className : classNames)
        {
            try
            {
                return Class.forName(className);
            }
            catch (ClassNotFoundException e)
            {
                // The next name is tried.
            }
        }
        return null;
    }

}
