/*
 * Offers three ways to add a contact: searching, scanning a QR code and showing the user's own QR
 * code, with each row opening its own activity.
 */
package com.telrarix.telrarix.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.telrarix.telrarix.FriendSearchActivity;
import com.telrarix.telrarix.R;

public class SettingAddFriendActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_add_friend);

        findViewById(R.id.add_friend_activity_qrcode_row).setOnClickListener(this);
        findViewById(R.id.add_friend_activity_search_row).setOnClickListener(this);
        findViewById(R.id.add_friend_activity_scan_row).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row id maps to one activity; this screen stays underneath, so backing out of the
        // child returns here.
        switch (v.getId()) {
            case R.id.add_friend_activity_search_row:
                startActivity(new Intent(this, FriendSearchActivity.class));
                break;
            case R.id.add_friend_activity_scan_row:
                startActivity(new Intent(this, SettingScanQRCodeActivity.class));
                break;
            case R.id.add_friend_activity_qrcode_row:
                startActivity(new Intent(this, SettingMyQRCodeActivity.class));
                break;
        }
    }

    /**
     * Closes without setting a result, because SettingActivity opens this screen with plain
     * startActivity.
     */
    public void goBack(View v) {
        finish();
    }
}
