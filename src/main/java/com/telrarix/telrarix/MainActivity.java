package com.telrarix.telrarix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telrarix.telrarix.register.RegisterUsernameValidateActivity;
import com.telrarix.telrarix.task.UserLoginTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen that either resumes a saved session in the background or shows the login/register
 * screen over a tiled image grid.
 */
public class MainActivity extends AppCompatActivity {
    private static int[] images = {
            R.drawable.arms,
            R.drawable.cheer,
            R.drawable.couple,
            R.drawable.summer,
            R.drawable.teens,
    };

    private int errcode=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setupStatusBar(this);
        SharedPreferences pref = getSharedPreferences("com.telrarix.telrarix", MODE_PRIVATE);
        String apiHost = pref.getString("apihost", "https://api.app.example");
        // Endpoint URIs are rebuilt from preferences on every launch, so later network code
        // depends on this running first.
        CONFIG.ApiUri = apiHost + "/ios/";
        String wsHost = pref.getString("wshost", "wss://websocket.app.example");
        CONFIG.WsUri = wsHost +  ":8080/events/";
        // if app has been authenticated, try login on the background
        Boolean auth = pref.getBoolean("authenticated", false);
        // With saved credentials the login screen is never inflated unless the background login
        // fails, so a returning user skips it on success.
        if (auth) {
            String username = pref.getString("username", "");
            String password = pref.getString("password", "");
            // Saved credentials that are incomplete show the login screen instead.
            if (username.isEmpty() || password.isEmpty()) {
                setupLogin();
                return;
            }

            UserLoginTask loginTask = new UserLoginTask(this, username, password, true);
            loginTask.setFailure(new UserLoginTask.OnLoginFailure() {
                @Override
                public void onFailure() {
                    setupLogin();
                }
            });

            loginTask.setSuccess(new UserLoginTask.OnLoginSuccess() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(getApplicationContext(), MainTabFragmentActivity.class);
                    startActivity(intent);
                }
            });

            loginTask.setResult(new UserLoginTask.OnResult() {
                @Override
                public void onResult(JSONObject response) {
                    try {
                        // Globals.USER must be set before the tab activity reads
                        // Globals.USER.userid; a JSONException here leaves it unset and the socket
                        // unstarted.
                        Globals.USER = Utils.parseUserResponse(response);
                        Globals.USERATTR = Utils.parseUserAttrResponse(response);

                        ChatWebSocket.start(getApplicationContext());
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            });

            loginTask.execute((Void) null);
        } else {
            setupLogin();
        }
    }

    private void setupLogin() {
        setContentView(R.layout.activity_main);
        createImageGrid();
    }

    private void createImageGrid() {
        //get the screen height and width
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Rows needed to cover the screen with square tiles a third of the width wide, plus one
        // for the partial row. For example 1080x1920 gives 1920*3/1080 = 5, so 6 rows and 18
        // tiles.
        int rowCount = ((height*3)/width) + 1;

        final GridLayout layout = (GridLayout) findViewById(R.id.image_grid);
        layout.setRowCount(rowCount);
        // need to fill of screen
        int imageCount = rowCount*3;
        for(int count=0; count<imageCount; count++){
            ImageView imageView = new ImageView(getBaseContext());
            int imageWidth = (int)(width/3.0);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
            imageView.setLayoutParams(lp);
            // Tiles cycle through the five drawables, so tile 7 reuses images[2]; decoding is
            // sampled to the tile size to keep bitmap memory down.
            Bitmap imageBitmap = Utils.decodeSampledBitmapFromResource(getResources(), images[count%images.length], imageWidth, imageWidth);
            imageView.setImageBitmap(imageBitmap);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Ids start at 1000 so each generated tile gets its own id.
            imageView.setId(count+1000);
            layout.addView(imageView);
        }
    }

    public void doLogin(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void doRegister(View view) {
        Intent intent = new Intent(this, RegisterUsernameValidateActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
