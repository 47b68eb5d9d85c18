/*
 * Lets the user choose where a photo share is placed: the place read from the photo, the device's
 * current place, or none. onCreate reads the current choice and the known names from the intent
 * and checks the matching radio. A row tap returns through finishWith, which also sends back the
 * latest current-location names. The current row may first ask for location permission and then
 * runs a GeoLookupTask. lookupInProgress blocks row taps and back while the lookup runs.
 */
package com.telrarix.telrarix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.task.GeoLookupTask;

import java.util.Locale;

/**
 * Picks the place of a photo share: the photo's own place, the device location or none. An empty
 * "canonicalname" in the result turns the location off.
 */
public class ShareLocationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code checked in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1000;

    /**
     * The choice the screen was opened with; goBack returns it unchanged.
     */
    private String canonicalName;
    private String displayName;
    /**
     * Filled from the intent, overwritten by a successful lookup, and sent back in every result.
     */
    private String currentLocationDisplayName;
    private String currentLocationCanonicalName;
    private String imageCanonicalName;
    private String imageDisplayName;
    /**
     * The photo's own location, returned only when the photo row is picked; it may be null.
     */
    private Location location;

    private boolean lookupInProgress = false;
    private RelativeLayout progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);

        Utils.setupStatusBar(this);

        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        root.addView(progressView);
        root.bringChildToFront(progressView);
        progressView.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        // getExtra turns missing strings into "", so the isEmpty and equals checks below need no
        // null checks.
        canonicalName = getExtra(intent, "canonicalname");
        displayName = getExtra(intent, "placename");
        currentLocationDisplayName = getExtra(intent, "currentlocationdisplayname");
        currentLocationCanonicalName = getExtra(intent, "currentlocationcanonicalname");
        imageCanonicalName = getExtra(intent, "imagecanonicalname");
        imageDisplayName = getExtra(intent, "imageplacename");
        location = intent.getParcelableExtra("location");
        boolean disable = intent.getBooleanExtra("disable", false);

        // With no photo place the image row is hidden, so its listener set below cannot fire.
        if (imageCanonicalName.isEmpty()) {
            findViewById(R.id.share_location_image_row).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.share_location_image_name)).setText(imageDisplayName);
        }
        // Otherwise the current-location row keeps the label from the layout.
        if (!currentLocationDisplayName.isEmpty()) {
            ((TextView) findViewById(R.id.share_location_current_name)).setText(currentLocationDisplayName);
        }

        // disable takes priority over any name. The image radio is tested before the current one,
        // so a name equal to both checks the image radio. A name that matches neither leaves all
        // radios unchecked.
        if (disable || canonicalName.isEmpty()) {
            ((RadioButton) findViewById(R.id.share_location_none_radio)).setChecked(true);
        } else if (canonicalName.equals(imageCanonicalName)) {
            ((RadioButton) findViewById(R.id.share_location_image_radio)).setChecked(true);
        } else if (canonicalName.equals(currentLocationCanonicalName)) {
            ((RadioButton) findViewById(R.id.share_location_current_radio)).setChecked(true);
        }

        findViewById(R.id.share_location_image_row).setOnClickListener(this);
        findViewById(R.id.share_location_current_row).setOnClickListener(this);
        findViewById(R.id.share_location_none_row).setOnClickListener(this);
    }

    private String getExtra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value == null ? "" : value;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored during a lookup, so a second GeoLookupTask cannot start and the screen
        // cannot finish mid-lookup.
        if (lookupInProgress) {
            return;
        }
        switch (v.getId()) {
            case R.id.share_location_image_row:
                finishWith(imageCanonicalName, imageDisplayName, location);
                break;
            case R.id.share_location_current_row:
                // Without the permission the lookup waits for onRequestPermissionsResult; with it,
                // the lookup starts at once.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_CODE);
                } else {
                    lookupCurrentLocation();
                }
                break;
            case R.id.share_location_none_row:
                // Empty names with no location.
                finishWith("", "", null);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, as when the request is interrupted, counts as denied
            // and only shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lookupCurrentLocation();
            } else {
                Toast.makeText(getApplicationContext(), R.string.share_location_grant_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reverse geocodes the last known device location into the same names PhotoShareActivity builds.
     */
    private void lookupCurrentLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both calls return cached fixes and no new fix is requested. The GPS fix is preferred,
        // and the network provider is tried only when GPS has none.
        Location deviceLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (deviceLocation == null) {
            deviceLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // With no cached fix at all, no task starts and the flag stays clear.
        if (deviceLocation == null) {
            Toast.makeText(getApplicationContext(), R.string.share_location_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // A final copy so the listener can hand this location to finishWith.
        final Location currentLocation = deviceLocation;
        Log.d("xxx", "device location: " + currentLocation.getLatitude() + "," + currentLocation.getLongitude());

        // Set before execute and cleared in both listener callbacks, so every outcome re-enables
        // the screen.
        lookupInProgress = true;
        progressView.setVisibility(View.VISIBLE);
        GeoLookupTask geoLookupTask = new GeoLookupTask(getApplicationContext());
        geoLookupTask.setLat(currentLocation.getLatitude());
        geoLookupTask.setLon(currentLocation.getLongitude());
        String language = Locale.getDefault().getLanguage();
        // Only Chinese is passed to the lookup; other languages leave the task's default.
        if (language.equalsIgnoreCase("zh")) {
            geoLookupTask.setLang(language);
        }
        geoLookupTask.setListener(new GeoLookupTask.TaskListener() {
            @Override
            public void onSuccess(String country, String countryCode, String state, String city) {
                lookupInProgress = false;
                progressView.setVisibility(View.INVISIBLE);
                // "city,state,country" for display, then ",countryCode" for the canonical name
                StringBuilder place = new StringBuilder();
                // Null or empty parts are skipped without leaving stray commas: city "Lyon", an
                // empty state and country "France" give "Lyon,France".
                for (String part : new String[] { city, state, country }) {
                    if (part != null && !part.isEmpty()) {
                        if (place.length() > 0) {
                            place.append(",");
                        }
                        place.append(part);
                    }
                }
                // The country is checked only after the string is built. A result without one
                // shows an error and the screen stays open.
                if (country == null || country.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.share_location_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                currentLocationDisplayName = place.toString();
                // With countryCode "FR" this gives "Lyon,France,FR"; createGeoDisplayName cuts at
                // the last comma to get back "Lyon,France".
                currentLocationCanonicalName = place.toString() + "," + countryCode;
                // The fields are updated before finishing so finishWith also returns them as the
                // current-location names.
                finishWith(currentLocationCanonicalName, currentLocationDisplayName, currentLocation);
            }

            @Override
            public void onFailure() {
                lookupInProgress = false;
                progressView.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.share_location_error, Toast.LENGTH_SHORT).show();
            }
        });
        geoLookupTask.execute((Void) null);
    }

    /**
     * Both current-location names go back with every result, so the caller can pass them in again
     * the next time this screen opens.
     */
    private void finishWith(String canonical, String display, Location pickedLocation) {
        Intent intent = new Intent();
        intent.putExtra("canonicalname", canonical);
        intent.putExtra("displayname", display);
        intent.putExtra("currentlocationdisplayname", currentLocationDisplayName);
        intent.putExtra("currentlocationcanonicalname", currentLocationCanonicalName);
        intent.putExtra("location", pickedLocation);
        // An embedded activity sets the result on its parent instead of on itself.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Going back keeps the place as it was.
     */
    public void goBack(View v) {
        if (!lookupInProgress) {
            // The location is null here, so going back returns no location even if the original
            // choice had one.
            finishWith(canonicalName, displayName, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through goBack, so it also returns RESULT_OK and is ignored during a lookup.
        goBack(null);
    }
}
