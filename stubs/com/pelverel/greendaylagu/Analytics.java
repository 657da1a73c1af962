// Stand-in (stubs/): the analytics service. It keeps the enabled flag and sends nothing.
package com.pelverel.greendaylagu;

import android.content.Context;

public class Analytics
{

    private static boolean enabled;

    public static void enable()
    {
        enabled = true;
    }

    public static void disable(Context context)
    {
        enabled = false;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

}
