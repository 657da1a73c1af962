package com.pelverel.greendaylagu;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose single override has an empty body, so it adds no entries.
 */
public class AndromoPreferencesFragment
    extends PreferenceFragmentCompat
{

    @Override
    public final void a()
    {
        // No preferences are added here.
    }
}
