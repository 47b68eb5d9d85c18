/*
 * Turns the current username into a QR code bitmap and shows it, with the name in text, on a
 * screen whose back button just finishes.
 */
package com.telrarix.telrarix.setting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the user's name as a QR code, which SettingScanQRCodeActivity reads to open the profile.
 */
public class SettingMyQRCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_my_qrcode);

        Utils.setupStatusBar(this);

        ((TextView) findViewById(R.id.my_qrcode_username)).setText(Globals.USER.username);

        // Two thirds of the screen width in pixels. For example, a 1080-pixel-wide screen gives
        // 720 for both sides.
        int size = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        // the scanner reads the bytes as UTF-8
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix matrix = new QRCodeWriter().encode(Globals.USER.username, BarcodeFormat.QR_CODE, size, size, hints);
            // The size is read back from the matrix instead of assumed to equal the requested
            // size.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row: with width 720, the cell at x=3, y=2 lands at
                    // index 2*720+3 = 1443. Set cells are black, and the rest are white.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            ((ImageView) findViewById(R.id.my_qrcode_image)).setImageBitmap(bitmap);
        } catch (WriterException e) {
            // On an encoding failure the image view is left without a bitmap, and the error is
            // only logged.
            Log.d("xxx", "Failed to create QR code: " + e.getMessage());
        }
    }

    /**
     * Has the public, single-View signature that a layout's onClick attribute requires.
     */
    public void goBack(View v) {
        finish();
    }
}
