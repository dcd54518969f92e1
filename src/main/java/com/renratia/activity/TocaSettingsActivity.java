/*
 * Shows one text view that lists each name in EXTRAS with the intent's string extra, as lines of
 * the form "name: value".
 */
package com.renratia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The settings screen: shows the values it is handed, one a line. Back closes it.
 */
public class TocaSettingsActivity extends Activity {
    static final String[] EXTRAS = {"com.renratia.settings.json", "unityVersion", "growtoolVersion",
            "crosspromoMode", "analyticsMode", "sdk", "parentsUrl"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        for (String name : EXTRAS) {
            // A missing extra adds the text "null", because StringBuilder.append writes a null
            // string that way. GameActivityTest expects seven "name: " lines with empty values.
            text.append(name).append(": ").append(getIntent().getStringExtra(name)).append('\n');
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
