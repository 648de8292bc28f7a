/*
 * Stand-in for MuPDF's viewer activity, a native PDF renderer that can't be had for the JVM.
 * It renders nothing: it shows the name of the document it is handed and its size in bytes.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File document = new File(getIntent().getData().getPath());
        TextView view = new TextView(this);
        view.setText(document.getName() + " (" + document.length() + " byte)");
        setContentView(view);
    }
}
