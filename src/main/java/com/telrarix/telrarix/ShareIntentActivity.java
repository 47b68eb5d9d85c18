/*
 * Receives photos shared from other apps, signs the user in from stored credentials and passes the
 * photos on to the photo editor. onCreate lays a progress overlay over the layout and builds a
 * media list from a single or multiple image share. If that list is empty, the screen ends with an
 * error toast. Otherwise it sets the API and websocket hosts from saved preferences and, when
 * stored state shows an authenticated user with a non-empty name and password, runs a login task.
 * That task's callbacks fill the global user state, start the chat socket and open
 * PhotoEditActivity with the photos; a login failure or missing credentials end the screen with a
 * toast.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.task.UserLoginTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareIntentActivity extends AppCompatActivity {
    /**
     * Shown while the share is prepared and the login runs, and hidden before each
     * toast-and-finish exit.
     */
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_intent);

        Utils.setupStatusBar(this);

        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup viewGroup = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        viewGroup.addView(progressView);
        viewGroup.bringChildToFront(progressView);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Final so that the login callbacks can hand it to the editor.
        final ArrayList<Media> mediaList = new ArrayList<>();
        // The type must be non-null before startsWith is called; a share that brings no photo ends
        // the screen with an error toast.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                // A single share carries one stream URI, and its string form becomes the media
                // url.
                Uri photoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                Media media = new Media();
                media.url = photoUri.toString();
                // The media is handed to getMediaDimension together with its url before it is
                // added to the list.
                Utils.getMediaDimension(getApplicationContext(), media.url, media);
                mediaList.add(media);
            } else if (type.equalsIgnoreCase("text/plain")) {
                intent.getData();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // A multiple share carries a list of stream URIs, and each becomes its own media
            // entry, in order.
            if (type.startsWith("image/")) {
                ArrayList<Uri> photoUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : photoUris) {
                    Media media = new Media();
                    media.url = uri.toString();
                    Utils.getMediaDimension(getApplicationContext(), media.url, media);
                    mediaList.add(media);
                }
            }
        }
        // Catches every action or type other than an image share, so the login below never runs
        // without photos.
        if (mediaList.isEmpty()) {
            progressView.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), R.string.read_resource_fail, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        SharedPreferences prefs = getSharedPreferences("com.telrarix.telrarix", Context.MODE_PRIVATE);
        // The share may start the app without MainActivity, which sets the hosts
        CONFIG.ApiUri = prefs.getString("apihost", "https://api.app.example") + "/ios/";
        // Both hosts are written to static shared config, so later screens in the same process use
        // these values too.
        CONFIG.WsUri = prefs.getString("wshost", "wss://websocket.app.example") + ":8080/events/";
        // Login needs all three: the authenticated flag plus a non-empty stored username and
        // password; anything less ends the screen with a login-required toast.
        Boolean authenticated = prefs.getBoolean("authenticated", false);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        if (authenticated && username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
            UserLoginTask loginTask = new UserLoginTask(this, username, password, true);
            loginTask.setFailure(new UserLoginTask.OnLoginFailure() {
                @Override
                public void onFailure() {
                    progressView.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), R.string.login_failed_try_app, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            loginTask.setSuccess(new UserLoginTask.OnLoginSuccess() {
                @Override
                public void onSuccess() {
                    // The editor receives the same media list, and this screen finishes so that
                    // going back from the editor does not return here.
                    Intent editIntent = new Intent(getApplicationContext(), PhotoEditActivity.class);
                    editIntent.putParcelableArrayListExtra("photos", mediaList);
                    startActivity(editIntent);
                    finish();
                }
            });
            loginTask.setResult(new UserLoginTask.OnResult() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        // A JSONException from either parse leads to the same toast-and-finish as
                        // a failed login, and the chat socket starts only after both parses
                        // succeed.
                        Globals.USER = Utils.parseUserResponse(result);
                        Globals.USERATTR = Utils.parseUserAttrResponse(result);

                        ChatWebSocket.start(getApplicationContext());
                    } catch (JSONException e) {
                        progressView.setVisibility(View.INVISIBLE);
                        Toast.makeText(getApplicationContext(), R.string.login_failed_try_app, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
            loginTask.execute((Void)null);
        } else {
            progressView.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
