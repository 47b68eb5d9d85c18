/*
 * Shows the photo tag layout after the app's status bar setup and has no other behavior.
 */
package com.telrarix.telrarix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PhotoTagActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_tag);

        Utils.setupStatusBar(this);
    }
}
