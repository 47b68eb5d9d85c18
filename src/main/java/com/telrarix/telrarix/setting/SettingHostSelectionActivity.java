/*
 * Lets the user pick one of six server environments and saves that choice for the app. Each
 * environment pairs an API host with a websocket host. setupHostSelectionMap keys each environment
 * by its row's view id, and setupRowAction routes taps on those rows to onClick. onCreate
 * preselects the entry whose API host begins CONFIG.ApiUri. currentSelection is the shared state:
 * onClick moves the visible chevron to the tapped row and displayHost shows its hosts. updateHost
 * persists the choice, clears the stored login and cached feeds, and restarts the app at
 * MainActivity.
 */
package com.telrarix.telrarix.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.ChatWebSocket;
import com.telrarix.telrarix.MainActivity;
import com.telrarix.telrarix.R;

import java.util.HashMap;
import java.util.Map;

public class SettingHostSelectionActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Maps a row's view id to its environment; onClick looks up the tapped view's id here, so a
     * row added to the layout needs an entry both here and in setupRowAction.
     */
    private Map<Integer, HostSelection> selectionMap = new HashMap<>();
    /**
     * Null until onCreate finds a matching host or a row is tapped; updateHost refuses to save
     * while it is null.
     */
    private HostSelection currentSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_host_selection);
        // The map must be filled before the loop below walks it to find the current host.
        setupHostSelectionMap();
        setupRowAction();
        // An entry matches when CONFIG.ApiUri begins with its API host, so an ApiUri beginning
        // with the US production API host selects that row; with no match nothing is preselected
        // and no chevron or host text is shown.
        for (Map.Entry<Integer, HostSelection> entry : selectionMap.entrySet()) {
            if (CONFIG.ApiUri.startsWith(entry.getValue().apiHost)) {
                currentSelection = entry.getValue();
            }
        }
        if (currentSelection != null) {
            findViewById(currentSelection.disclosure).setVisibility(View.VISIBLE);
            displayHost();
        }
    }

    private void setupHostSelectionMap() {
        selectionMap.put(R.id.setting_host_selection_US_WEST_TEST_row,
                new HostSelection("https://apitest.service.example", "wss://websocketstaging.service.example", R.id.US_WEST_TEST_chevron));
        selectionMap.put(R.id.setting_host_selection_CHINA_TEST_row,
                new HostSelection("https://apicntest.service.example", "wss://apicntest.service.example", R.id.CHINA_TEST_chevron));
        selectionMap.put(R.id.setting_host_selection_CHINA_PRODUCTION_row,
                new HostSelection("https://apicn.service.example", "wss://websocketstaging.service.example", R.id.CHINA_PRODUCTION_chevron));
        selectionMap.put(R.id.setting_host_selection_CHINA_STAGING_row,
                new HostSelection("https://apicnstaging.service.example", "wss://websocket.service.example", R.id.CHINA_STAGING_chevron));
        selectionMap.put(R.id.setting_host_selection_US_PRODUCTION_row,
                new HostSelection("https://api.service.example", "wss://websocket.service.example", R.id.US_PRODUCTION_chevron));
        selectionMap.put(R.id.setting_host_selection_US_STAGING_row,
                new HostSelection("https://apistaging.service.example", "wss://websocket.service.example", R.id.US_STAGING_chevron));
    }

    /**
     * Makes this activity the click listener of the six rows; these ids must equal the keys of
     * selectionMap, or onClick finds no entry for the tap.
     */
    private void setupRowAction() {
        int[] rows = {
                R.id.setting_host_selection_US_WEST_TEST_row,
                R.id.setting_host_selection_CHINA_TEST_row,
                R.id.setting_host_selection_CHINA_PRODUCTION_row,
                R.id.setting_host_selection_CHINA_STAGING_row,
                R.id.setting_host_selection_US_PRODUCTION_row,
                R.id.setting_host_selection_US_STAGING_row
        };
        for (int row : rows) {
            findViewById(row).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // An id that is not in the map yields null, and the click is ignored.
        HostSelection selection = selectionMap.get(v.getId());
        if (selection != null) {
            if (currentSelection != null) {
                // Hides the previous row's chevron first so that only the chosen row shows one.
                findViewById(currentSelection.disclosure).setVisibility(View.INVISIBLE);
            }
            currentSelection = selection;
            findViewById(currentSelection.disclosure).setVisibility(View.VISIBLE);
            displayHost();
        }
    }

    /**
     * Copies the selected API and websocket hosts into the two labels; does nothing while no
     * selection exists.
     */
    private void displayHost() {
        if (currentSelection != null) {
            TextView host = (TextView) findViewById(R.id.setting_host_selection_apihost);
            host.setText(currentSelection.apiHost);
            TextView websocket = (TextView) findViewById(R.id.setting_host_selection_websocket);
            websocket.setText(currentSelection.websocket);
        }
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * Saves the chosen hosts and blanks username, password and the authenticated flag, so the
     * stored login is cleared when the server changes. commit writes the preferences synchronously
     * before the chat socket is shut down and the app restarts. The view parameter is not used.
     */
    public void updateHost(View v) {
        if (currentSelection == null) {
            Toast.makeText(this, "Please make a selection.", Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences settings = getSharedPreferences("com.telrarix.telrarix", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("apihost", currentSelection.apiHost);
            editor.putString("wshost", currentSelection.websocket);
            editor.putString("username", "");
            editor.putString("password", "");
            editor.putBoolean("authenticated", false);
            editor.commit();
            ChatWebSocket.shutdown();

            // Delete the cached feeds.
            deleteFile(CONFIG.getCacheKey("homefeed_v1"));
            deleteFile(CONFIG.getCacheKey("commentfeed"));
            deleteFile(CONFIG.getCacheKey("discoverfeed_v1"));
            deleteFile(CONFIG.getCacheKey("messagefeed_v1"));
            deleteFile(CONFIG.getCacheKey("profilefeed_v1"));

            // Restart from the main activity
            Intent mainActivity = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK discards the existing back stack, this screen
            // included, so MainActivity starts as the root of a fresh task.
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainActivity);
        }
    }

    /**
     * One environment: its API host, its websocket host, and the view id of the chevron shown
     * beside its row when it is selected.
     */
    class HostSelection {
        public String apiHost;
        public String websocket;
        public int disclosure;

        public HostSelection(String api, String ws, int disc) {
            apiHost = api;
            websocket = ws;
            disclosure = disc;
        }
    }
}
