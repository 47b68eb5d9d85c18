/*
 * Lets the user share a set of picked photos. onCreate reads the photos and their pending
 * rotations from the launching Intent, shows them in a grid, prefills the caption from the first
 * photo and, when that photo has a nonzero latitude and longitude, looks up a place name in the
 * background. Three table rows open picker activities for location, mentions and share mode, and
 * onActivityResult stores their answers in fields that sendMedia reads later. sendMedia re-encodes
 * the images with processImages, builds a PhotoUploadTask from the share mode and contact lists,
 * and on success returns to the main tab screen.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.ShareContact;
import com.telrarix.telrarix.task.GeoLookupTask;
import com.telrarix.telrarix.task.PhotoUploadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen for sharing picked photos: it collects the caption, a place name, mentioned contacts and
 * a share mode, then re-encodes the images and hands them to PhotoUploadTask. While the images are
 * re-encoded, processTask is non-null, and while an upload is in flight, photoUploadTask is; goBack
 * checks the latter and sendMedia both.
 */
public class PhotoShareActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Request codes for startActivityForResult. onActivityResult tells the three pickers apart
     * only by these values, so they must stay distinct.
     */
    private static final int SHARE_MODE_SHARE_CODE = 1000;
    private static final int SHARE_MODE_MENTION_CODE = 2000;
    private static final int SHARE_MODE_LOCATION_CODE = 3000;

    /**
     * Share mode as returned by ShareModeActivity. updateShareMode renders values 0 to 4, where 2
     * and 4 show a count of selectedUsers, and any other value leaves the label unchanged.
     */
    private int shareMode = 0;
    /**
     * Contacts chosen in ShareModeActivity, null until that picker returns. They are sent back to
     * it on the next launch so earlier choices stay selected.
     */
    private ArrayList<ShareContact> selectedUsers = null;
    /**
     * Contacts chosen for mention. sendMedia splits them with getGroupList and getUserList into
     * group and user id lists for the upload.
     */
    private ArrayList<ShareContact> mentionUsers = null;

    /**
     * Photos from the launching Intent. processImages rewrites their url and dimensions in place,
     * and the location picker overwrites placeName and, where absent, location.
     */
    private ArrayList<Media> mediaList = null;
    /**
     * Per-photo rotation, index-aligned with mediaList. It may be null, and processImages resets
     * each entry to 0 once that photo is re-encoded.
     */
    private ArrayList<Integer> rotateSpecs = null;

    private PhotoUploadTask photoUploadTask = null;
    private AsyncTask<Void, Void, Boolean> processTask = null;

    /**
     * Canonical place name set last, either by the geo lookup or by the location picker. sendMedia
     * copies it into every photo's placeName when it is non-empty.
     */
    private String canonicalPlaceName = "";

    /**
     * Names for the device's current location, kept only to hand back to ShareLocationActivity on
     * its next launch.
     */
    private String currentLocationDisplayName = "";
    private String currentLocationCanonicalName = "";
    /**
     * Names derived from the first photo's coordinates by the geo lookup, also round-tripped to
     * ShareLocationActivity; the display name is null when no country was found.
     */
    private String imageCanonicalPlaceName = "";
    private String imageDisplayName = "";

    private RelativeLayout progressView = null;
    /**
     * Set when the location picker returns an empty canonical name and passed back as its disable
     * extra. A later non-empty pick clears it.
     */
    private boolean locationDisabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_share);

        Utils.setupStatusBar(this);

        GridView gridView = (GridView)findViewById(R.id.photo_share_photo_grid);
        progressView = Utils.createProgressView(getApplicationContext());

        // The first child of the content frame is the layout's root. The progress overlay is added
        // to it so it can cover the screen, and it starts hidden.
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        root.addView(progressView);
        progressView.setVisibility(View.INVISIBLE);


        // Either extra may be absent, leaving the list null, and the grid adapter receives the
        // lists as they are.
        mediaList = getIntent().getParcelableArrayListExtra("photos");
        rotateSpecs = getIntent().getIntegerArrayListExtra("rotate_specs");

        gridView.setAdapter(new PhotoShareMediaAdapter(this, mediaList, rotateSpecs));
        // Caption and location prefill use only the first photo.
        if(mediaList != null && mediaList.size() > 0) {
            TextView caption = (TextView)findViewById(R.id.photo_share_caption);
            caption.setText(mediaList.get(0).caption);

            // A zero latitude or longitude is taken as no position, so the lookup is skipped. The
            // check reads location directly, so the first photo's location must be non-null here.
            if(mediaList.get(0).location.getLatitude() != 0 && mediaList.get(0).location.getLongitude() != 0) {
                GeoLookupTask geoLookupTask = new GeoLookupTask(getApplicationContext());
                geoLookupTask.setLat(mediaList.get(0).location.getLatitude());
                geoLookupTask.setLon(mediaList.get(0).location.getLongitude());

                // Only a Chinese default locale requests localized names; other languages leave
                // the task's language unset.
                String language = Locale.getDefault().getLanguage();
                if (language.equalsIgnoreCase("zh")) {
                    geoLookupTask.setLang(language);
                }
                geoLookupTask.setListener(new GeoLookupTask.TaskListener() {
                    @Override
                    public void onSuccess(String country, String countryCode, String state, String city) {
                        // Builds "city,state,country,countryCode" from the non-empty parts. For
                        // example, city Lyon, an empty state, country France and code FR give
                        // place "Lyon,France,FR" and display "Lyon,France". displayPlace exists
                        // only when a country is known, so without one the field stays untouched
                        // but canonicalPlaceName still gets the city and state.
                        StringBuilder place = new StringBuilder();
                        StringBuilder displayPlace = null;

                        if (city!=null && !city.isEmpty()) {
                            place.append(city);
                        }

                        if (state!=null && !state.isEmpty()) {
                            if (place.length()>0) {
                                place.append(",");
                            }

                            place.append(state);
                        }

                        if (country!=null && !country.isEmpty()) {
                            if (place.length()>0) {
                                place.append(",");
                            }

                            place.append(country);
                            displayPlace = new StringBuilder(place.toString());
                            place.append(","+countryCode);
                        }

                        canonicalPlaceName = place.toString();
                        imageCanonicalPlaceName = canonicalPlaceName;
                        imageDisplayName = displayPlace != null ? displayPlace.toString() : null;

                        // Update Location Field
                        if (displayPlace!=null) {
                            TextView location = (TextView) findViewById(R.id.photo_share_location);
                            location.setText(displayPlace.toString());
                            ImageView locationIcon = (ImageView)findViewById(R.id.photo_share_location_icon);
                            locationIcon.setSelected(true);
                        }
                    }

                    // A failed lookup leaves the location fields at their initial values.
                    @Override
                    public void onFailure() {
                    }
                });
                geoLookupTask.execute((Void) null);
            }
        }

        // Each row opens its picker through onClick.
        int ids[] = {
                R.id.photo_share_location_row,
                R.id.photo_share_mention_row,
                R.id.photo_share_sharewith_row,
        };

        for (int i=0; i<ids.length; i++) {
            TableRow row = (TableRow) findViewById(ids[i]);
            row.setClickable(true);
            row.setOnClickListener(this);
        }

        // Shows the label for the default mode 0 before any picker has run.
        updateShareMode();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Back is ignored while an upload is in flight. During re-encoding only processTask is set, so
     * this check alone does not block back.
     */
    public void goBack(View view) {
        if(photoUploadTask == null)
            finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_share_location_row: {
                Intent shareLocationIntent = new Intent(getApplicationContext(), ShareLocationActivity.class);
                // The picker receives the displayed text and every stored name so it can restore
                // the current choice. The location extra uses the first photo, so mediaList must
                // be non-empty here.
                shareLocationIntent.putExtra("placename", ((TextView) findViewById(R.id.photo_share_location)).getText().toString());
                shareLocationIntent.putExtra("canonicalname", canonicalPlaceName);
                shareLocationIntent.putExtra("currentlocationdisplayname", currentLocationDisplayName);
                shareLocationIntent.putExtra("currentlocationcanonicalname", currentLocationCanonicalName);
                shareLocationIntent.putExtra("imagecanonicalname", imageCanonicalPlaceName);
                shareLocationIntent.putExtra("imageplacename", imageDisplayName);
                shareLocationIntent.putExtra("disable", locationDisabled);
                shareLocationIntent.putExtra("location", mediaList.get(0).location);
                startActivityForResult(shareLocationIntent, SHARE_MODE_LOCATION_CODE);
                break;
            }
            case R.id.photo_share_sharewith_row: {
                Intent shareModeIntent = new Intent(getApplicationContext(), ShareModeActivity.class);
                // The current mode and any earlier recipients are sent so the picker opens with
                // them selected.
                shareModeIntent.putExtra("share_mode", shareMode);
                if (selectedUsers!=null) {
                    shareModeIntent.putParcelableArrayListExtra("selected_users", selectedUsers);
                }

                startActivityForResult(shareModeIntent, SHARE_MODE_SHARE_CODE);
                break;
            }
            case R.id.photo_share_mention_row: {
                Intent mentionIntent = new Intent(getApplicationContext(), ShareContactActivity.class);
                if(mentionUsers != null)
                    mentionIntent.putParcelableArrayListExtra("selected_users", mentionUsers);

                startActivityForResult(mentionIntent, SHARE_MODE_MENTION_CODE);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker that ends without a result Intent changes nothing.
        if (data == null) {
            return;
        }
        if (requestCode==SHARE_MODE_SHARE_CODE) {
            // A missing share_mode extra resets to mode 0, shown as public.
            shareMode = data.getIntExtra("share_mode", 0);
            selectedUsers = data.getParcelableArrayListExtra("selected_users");

            // Update Share Mode field
            ImageView shareImageView = (ImageView)findViewById(R.id.photo_share_mode);
            if (shareImageView!=null) {
                shareImageView.setSelected(true);
            }

            // Refreshes the label after both the mode and the user list are stored, since modes 2
            // and 4 read the list size.
            updateShareMode();
        } else if(requestCode == SHARE_MODE_MENTION_CODE) {
            mentionUsers = data.getParcelableArrayListExtra("selected_users");
            TextView mention = (TextView) findViewById(R.id.photo_share_mention);
            // The row shows the count followed by a suffix string; for example, 3 contacts give
            // "3" plus user_after_number. An empty or missing list clears the text but leaves the
            // icon as it was.
            if (mentionUsers!=null && mentionUsers.size()>0) {                mention.setText(mentionUsers.size()+getString(R.string.user_after_number));

                ImageView mentionImageView = (ImageView)findViewById(R.id.photo_share_message_at);
                if (mentionImageView!=null) {
                    mentionImageView.setSelected(true);
                }
            }
            else {
                mention.setText("");
            }

        } else if (requestCode == SHARE_MODE_LOCATION_CODE) {
            // The canonical name decides between a chosen place and none. The display name is only
            // what the field shows.
            canonicalPlaceName = data.getStringExtra("canonicalname");
            String displayName = data.getStringExtra("displayname");

            currentLocationDisplayName = data.getStringExtra("currentlocationdisplayname");
            currentLocationCanonicalName = data.getStringExtra("currentlocationcanonicalname");
            if (canonicalPlaceName!=null && !canonicalPlaceName.isEmpty()) {
                locationDisabled = false;
                ImageView locationImageView = (ImageView)findViewById(R.id.photo_share_location_icon);
                locationImageView.setSelected(true);

                TextView locationText = (TextView)findViewById(R.id.photo_share_location);
                locationText.setText(displayName);

                // The returned position fills only photos without one (null, or latitude 0), so
                // coordinates read from a photo are kept, while every photo gets the canonical
                // place name.
                Location location = data.getParcelableExtra("location");
                for(int i = 0; i < mediaList.size(); i++) {
                    if(location != null) {
                        if (mediaList.get(i).location == null || mediaList.get(i).location.getLatitude() == 0)
                            mediaList.get(i).location = location;
                    }

                    mediaList.get(i).placeName = canonicalPlaceName;
                }

            } else {
                // An empty or missing canonical name means location was turned off. The icon and
                // text are cleared, and the flag is set for the picker's next launch.
                ImageView locationImageView = (ImageView)findViewById(R.id.photo_share_location_icon);
                locationImageView.setSelected(false);

                TextView locationText = (TextView)findViewById(R.id.photo_share_location);
                locationText.setText("");

                locationDisabled = true;
            }
        }
    }

    /**
     * Renders the share mode label. Every mode uses dark gray text except 4, which lists excluded
     * users in red; for example, 2 users give exclude_user + "2" + user_after_number.
     */
    private void updateShareMode() {
        TextView modeText = (TextView)findViewById(R.id.photo_share_with);

        switch (shareMode) {
            case 0: {
                modeText.setTextColor(getResources().getColor(R.color.colorDarkGray));
                modeText.setText(R.string.share_mode_public);
                break;
            }
            case 1: {
                modeText.setTextColor(getResources().getColor(R.color.colorDarkGray));
                modeText.setText(R.string.share_mode_private);
                break;
            }
            case 2: {
                modeText.setTextColor(getResources().getColor(R.color.colorDarkGray));
                modeText.setText(selectedUsers.size() + getString(R.string.user_after_number));
                break;
            }
            case 3: {
                modeText.setTextColor(getResources().getColor(R.color.colorDarkGray));
                modeText.setText(R.string.share_mode_follower);
                break;
            }
            case 4: {
                modeText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                modeText.setText(getString(R.string.exclude_user) + selectedUsers.size() + getString(R.string.user_after_number));
                break;
            }
        }
    }

    /**
     * Enables or disables back and the three picker rows together, so no picker can change the
     * fields a send is reading.
     */
    private void setControl(boolean flag) {
        int ids[] = {
                R.id.photo_share_back_button,
                R.id.photo_share_mention_row,
                R.id.photo_share_location_row,
                R.id.photo_share_sharewith_row,
        };

        for (int id : ids) {
            View view = findViewById(id);
            view.setEnabled(flag);
        }
    }

    /**
     * Acts as a toggle. While the images are re-encoded or uploaded, a press cancels that and
     * restores the controls. Otherwise it re-encodes the images off the main thread and then starts
     * the upload.
     */
    public void sendMedia(View view) {
        // Either task running means this press is a cancel.
        if(photoUploadTask != null || processTask != null) {
            setControl(true);
            progressView.setVisibility(View.INVISIBLE);
            TextView titleView = (TextView)findViewById(R.id.photo_share_send);
            titleView.setText(R.string.action_send);
            if (processTask != null)
                processTask.cancel(true);
            if (photoUploadTask != null)
                photoUploadTask.cancel(true);
            // A cancelled AsyncTask never reaches onPostExecute, so both fields are cleared here.
            // Otherwise the next press would still take the cancel branch.
            processTask = null;
            photoUploadTask = null;
            return;
        } else {
            // The button text flips to cancel so the next press takes the branch above.
            TextView titleView = (TextView)findViewById(R.id.photo_share_send);
            titleView.setText(R.string.action_cancel);
            setControl(false);
        }

        progressView.setVisibility(View.VISIBLE);

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on a worker thread and changes mediaList and rotateSpecs in place.
                return processImages(getApplicationContext(), mediaList, rotateSpecs) == false ? false : true;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                // Cleared first, so after either outcome the button no longer sees re-encoding as
                // running.
                processTask = null;
                if(result == false) {
                    setControl(true);
                    TextView titleView = (TextView)findViewById(R.id.photo_share_send);
                    titleView.setText(R.string.action_send);
                    progressView.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), R.string.photo_upload_error, Toast.LENGTH_SHORT).show();
                } else {
                    // The latest place name is applied to every photo just before upload. This
                    // covers a name set only by the geo lookup, which never writes placeName
                    // itself.
                    if (canonicalPlaceName!=null && !canonicalPlaceName.isEmpty()) {
                        for (int i = 0; i < mediaList.size(); i++) {
                            mediaList.get(i).placeName = canonicalPlaceName;
                        }
                    }

                    photoUploadTask = new PhotoUploadTask(getApplicationContext(), mediaList);
                    // Mentions and recipients are each split into comma-joined group and user id
                    // lists. Null or empty lists leave the task's lists unset.
                    if (mentionUsers!=null && mentionUsers.size()>0) {
                        photoUploadTask.setMsgGroupList(getGroupList(mentionUsers));
                        photoUploadTask.setMsgUserList(getUserList(mentionUsers));
                    }

                    if (selectedUsers!=null && selectedUsers.size()>0) {
                        photoUploadTask.setToGroupList(getGroupList(selectedUsers));
                        photoUploadTask.setToUserList(getUserList(selectedUsers));
                    }

                    photoUploadTask.setShareMode(shareMode);

                    photoUploadTask.setListener(new PhotoUploadTask.TaskListener() {
                        @Override
                        public void onSuccess(List<PhotoUploadTask.MediaResult> mediaResultList) {
                            // On success the overlay is hidden and detached from the layout. Each
                            // photo then takes the server id and url after its local file is
                            // deleted.
                            progressView.setVisibility(View.GONE);
                            setControl(true);

                            ((ViewGroup)progressView.getParent()).removeView(progressView);

                            // With one photo and one result, the index is ignored. Otherwise each
                            // result is matched by its index, and results with a negative index
                            // are skipped.
                            if(mediaList.size() == 1 && mediaResultList.size() == 1) {
                                Media media = mediaList.get(0);
                                media.id = mediaResultList.get(0).id;
                                Utils.deleteFile(media.url);
                                media.url = mediaResultList.get(0).url;
                            } else {
                                for(PhotoUploadTask.MediaResult result : mediaResultList) {
                                    if(result.index < 0 || result.index > mediaList.size())
                                        continue;
                                    Media media = mediaList.get(result.index);
                                    media.id = result.id;
                                    Utils.deleteFile(media.url);
                                    media.url = result.url;
                                }
                            }

                            // CLEAR_TOP returns to an existing main tab screen and closes the
                            // activities above it, this one included.
                            Intent intent = new Intent(getApplicationContext(), MainTabFragmentActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure() {
                            // Restores the send state. The photos keep their re-encoded temp
                            // files, which a retry reads as they are, since their rotations are
                            // now 0.
                            setControl(true);
                            TextView titleView = (TextView)findViewById(R.id.photo_share_send);
                            titleView.setText(R.string.action_send);
                            progressView.setVisibility(View.INVISIBLE);
                            photoUploadTask = null;
                            Toast.makeText(getApplicationContext(), R.string.photo_upload_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    photoUploadTask.execute((Void)null);
                }
            }
        };

        // Stored before execute so that a press during re-encoding reaches the cancel branch.
        processTask = task;
        task.execute((Void)null);
    }

    /**
     * Each image is normalized using its rotation from rotateSpecs (0 if the list is null) and
     * written as a JPEG at quality 100 into the cache dir. media.url and the dimensions are then
     * replaced in place and the rotation set to 0, so a second pass (a send after a failed or
     * cancelled one) reads the temp file as it is. rotateSpecs, when given, must be at least as
     * long as mediaList. Returns false on the first decode or IO failure.
     */
    public static boolean processImages(Context context, List<Media> mediaList, List<Integer> rotateSpecs) {
        File cacheDir = context.getCacheDir();
        for (int i=0; i<mediaList.size(); i++) {
            Media media = mediaList.get(i);
            // Absolute paths become file URIs, and anything else is parsed as a URI string.
            Uri uri = media.url.startsWith("/") ? Uri.fromFile(new File(media.url)) : Uri.parse(media.url);
            Bitmap bitmap = Utils.normalizeBitmap(context, uri, media.imgWidth, media.imgHeight, rotateSpecs == null ? 0 : rotateSpecs.get(i), false);
            if (bitmap==null) {
                return false;
            } else {
                try {
                    // Each photo gets its own temp file, so outputs never overwrite one another.
                    File tempFile = File.createTempFile("telrarix", ".jpg", cacheDir);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(tempFile));
                    media.url = tempFile.getAbsolutePath();
                    media.imgWidth = bitmap.getWidth();
                    media.imgHeight = bitmap.getHeight();
                    if (rotateSpecs != null)
                        rotateSpecs.set(i, 0);
                } catch (IOException e) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Joins the userid of group contacts with commas; for example, groups 7 and 9 give "7,9". No
     * groups give an empty string.
     */
    private String getGroupList(List<ShareContact> contacts) {
        StringBuilder buffer = new StringBuilder();
        for (ShareContact sc : contacts) {
            if (sc.isGroup) {
                if (buffer.length()>0)
                    buffer.append(",");

                buffer.append(sc.userid);
            }
        }

        return buffer.toString();
    }

    /**
     * Same join for the non-group contacts, so together with getGroupList each contact lands in
     * exactly one list.
     */
    private String getUserList(List<ShareContact> contacts) {
        StringBuilder buffer = new StringBuilder();
        for (ShareContact sc : contacts) {
            if (!sc.isGroup) {
                if (buffer.length()>0)
                    buffer.append(",");

                buffer.append(sc.userid);
            }
        }

        return buffer.toString();
    }

    /**
     * Both lifecycle overrides only defer to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
