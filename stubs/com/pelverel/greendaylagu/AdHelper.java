// Stand-in (stubs/): the ad network's helper. It shows no ad.
package com.pelverel.greendaylagu;

import android.content.Context;

public class AdHelper
{

    public static void initialize(Context context)
    {
    }

}
