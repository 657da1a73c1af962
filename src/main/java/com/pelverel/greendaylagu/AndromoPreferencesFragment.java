/*
 * Preference fragment that shows an empty screen: the final onCreatePreferences loads nothing, and
 * subclasses cannot override it.
 */
package com.pelverel.greendaylagu;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment
    extends PreferenceFragmentCompat
{

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // No preferences are added here.
    }
}
