/*
 * Shows WelcomeArtAdapter pages in a ViewPager with the back button disabled. startWetu opens
 * MainTabFragmentActivity in a fresh task, and page scroll callbacks show or hide the next arrow.
 */
package com.telrarix.telrarix.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.telrarix.telrarix.MainTabFragmentActivity;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;

/**
 * This activity show the wetu related artworks and enter into main activity
 */
public class WelcomeActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Utils.setupStatusBar(WelcomeActivity.this);
        ViewPager grid = (ViewPager)findViewById(R.id.welcome_photo_grid);
        WelcomeArtAdapter adapter = new WelcomeArtAdapter(getApplicationContext());
        grid.setAdapter(adapter);
        // The activity listens to its own pager so onPageScrolled can update the arrow.
        grid.addOnPageChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // do nothing, forbid back button
    }

    public void startWetu(View view) {
        Intent intent = new Intent(getApplicationContext(), MainTabFragmentActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so this welcome screen
        // cannot be returned to.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // Show the next arrow only on the third page
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        ImageView next = (ImageView)findViewById(R.id.welcome_next);
        // position is the zero-based index of the leftmost visible page and is reported repeatedly
        // while scrolling, so the arrow also shows part way through a swipe from index 2 to index
        // 3.
        if(position == 2) {
            next.setVisibility(View.VISIBLE);
        }
        else {
            next.setVisibility(View.INVISIBLE);
        }
    }

    // do nothing
    @Override
    public void onPageSelected(int position) {}

    // do nothing
    @Override
    public void onPageScrollStateChanged(int state) {}
}
