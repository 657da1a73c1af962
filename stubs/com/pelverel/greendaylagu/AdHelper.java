// Stand-in (stubs/): the ad network's helper. It shows no ad.
package com.pelverel.greendaylagu;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class AdHelper
{

    public static void initialize(Context context)
    {
    }

    public static void loadBanner(Activity activity, LinearLayout layout)
    {
    }

    public static void refresh()
    {
    }

}
