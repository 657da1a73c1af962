/*
 * Shows the titles array in a list and, on a tap, starts the activity whose class name sits at the
 * same position of the screens array.
 */
package com.pelverel.greendaylagu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher ("activity 000"): lists the screens by title and opens the one tapped.
 */
public class MainActivity
    extends AndromoActivity
    implements AdapterView.OnItemClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent();
        // The two arrays are read in parallel, so they must keep the same order and length; a name
        // that isn't an activity of the app makes startActivity throw.
        intent.setClassName(this, getResources().getStringArray(R.array.activity_000_screens)[position]);
        startActivity(intent);
    }

}
