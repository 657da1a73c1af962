/*
 * Application subclass that enables MultiDex when the base context is attached, then in onCreate
 * stores the application context and resources in static fields and initializes AdHelper.
 * getAppContext returns null until onCreate has run.
 */
package com.pelverel.greendaylagu;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication
    extends AirBopApplication
{

    private static Context appContext;

    private static Resources resources;

    public static Context getAppContext()
    {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes in secondary dex
        // files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        resources = getResources();

        appContext = getApplicationContext();

        AdHelper.initialize(this);

    }

    static void setAnalyticsEnabled(boolean enabled)
    {
        if (enabled)
        {
            Analytics.enable();
        }
        else
        {
            // Disabling passes the stored appContext, which is still null if this runs before
            // onCreate.
            Analytics.disable(appContext);
        }
    }

}
