/*
 * Shows a plain list of screen titles from R.array.dashboard_titles and, on a tap, starts the
 * activity whose class name sits at the same position in R.array.dashboard_classes.
 */
package com.norterio.anittaatencion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one tapped.
 * The screens name this class in R.array.activity_000_classes, so their Up comes back here.
 */
public class DashboardActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onItemClick; its class names are matched to the titles by index, so both arrays
        // must keep the same order.
        screenClasses = getResources().getStringArray(R.array.dashboard_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the titles, so a classes array shorter than the titles would throw
        // here.
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }
}
