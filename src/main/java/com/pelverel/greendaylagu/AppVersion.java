/*
 * Reads this context's own package version name from the package manager, and gives an empty
 * string when the package lookup fails.
 */
package com.pelverel.greendaylagu;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed package's version.
 */
public class AppVersion
{

    public static String getName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

}
