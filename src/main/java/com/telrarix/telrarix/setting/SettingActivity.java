/*
 * Shows the signed-in user's profile settings, read from the shared Globals.USER and
 * Globals.USERATTR objects, and sends each tapped row either to another screen or to an action run
 * here. onCreate wires row clicks in setupRowAction and then fills the labels in setupLabels.
 * onClick launches editor activities with request codes, and onActivityResult matches those codes
 * to copy returned values into Globals and refresh the labels. Birthdate changes arrive through
 * the DatePickerFragment listener callback and are sent to the server with UpdateUserTask before
 * Globals is updated. goBack reports whether a photo was replaced so the caller can reload it.
 */
package com.telrarix.telrarix.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.ChatWebSocket;
import com.telrarix.telrarix.FavoriteMediaViewActivity;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.MainActivity;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.RemoteFetchTask;
import com.telrarix.telrarix.task.UpdateUserTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener ,DatePickerFragment.DatePickerListener {
    /**
     * Rows that setupRowAction wires for clicks; an id that findViewById cannot find in the
     * inflated layout is simply skipped there.
     */
    private static int[] row_ids = {
            R.id.setting_add_contact_row,
            R.id.setting_about_row,
            R.id.setting_accounttype_row,
            R.id.setting_add_contact_row,
            R.id.setting_avatar_row,
            R.id.setting_bio_row,
            R.id.setting_birthdate_row,
            R.id.setting_coverimage_row,
            R.id.setting_email_row,
            R.id.setting_gender_row,
            R.id.setting_logout_row,
            R.id.setting_my_favoriate_row,
            R.id.setting_nickname_row,
            R.id.setting_password_row,
            R.id.setting_host_selection_row,
            R.id.setting_linked_account_row,
            R.id.setting_language_row
    };
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * SettingAttrChangeActivity also reads the name, email, password and bio codes to pick which
     * field it edits, so every code must stay distinct.
     */
    static final int NAME_CHANGE_CODE = 1000;
    static final int EMAIL_CHANGE_CODE = 2000;
    static final int PASSWORD_CHANGE_CODE = 3000;
    static final int BIO_CHANGE_CODE = 4000;
    static final int GENDER_CHANGE_CODE = 5000;
    static final int ACCTTYPE_CHANGE_CODE = 6000;
    static final int SETTING_PHOTO_CODE = 7000;
    /**
     * Set when a photo screen reports photo_sent; goBack returns it to the caller as the
     * photo_changed extra.
     */
    private boolean profilePhotoChanged = false;
    /**
     * Lets only one birthdate update run at a time; both task callbacks clear it.
     */
    private boolean updateInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        Utils.setupStatusBar(this);

        setupRowAction();
        setupLabels();
    }

    /**
     * Fills the labels from Globals.USER and Globals.USERATTR; the username, display name and
     * image URL fields are dereferenced directly, so they must be non-null before this screen
     * opens.
     */
    private void setupLabels() {
        TextView textView = (TextView)findViewById(R.id.setting_username);
        textView.setText(Globals.USER.username);
        textView = (TextView)findViewById(R.id.setting_nickname);
        textView.setText(Globals.USER.displayName);
        textView = (TextView)findViewById(R.id.setting_email);
        textView.setText(Globals.USERATTR.email);
        // Gender 1 shows male and 0 shows female; once either is set, the chevron hides and the
        // text greys out to match the row that setupRowAction disabled, so a saved gender cannot
        // be changed from here.
        if (Globals.USERATTR.gender == 1 || Globals.USERATTR.gender == 0) {
            textView = (TextView) findViewById(R.id.setting_gender);
            textView.setText(Globals.USERATTR.gender == 1 ? R.string.gender_male : R.string.gender_female);
            ImageView imageView = (ImageView)findViewById(R.id.setting_gender_row_chevron);
            imageView.setVisibility(View.INVISIBLE);
            textView.setTextColor(getResources().getColor(R.color.colorLightGray));
        }
        // bdate holds seconds since the epoch, and 0 or less means unset; for example 86400
        // becomes 86,400,000 ms, one day after the epoch, shown in the device's default date
        // style.
        if (Globals.USERATTR.bdate > 0) {
            textView = (TextView)findViewById(R.id.setting_birthdate);
            DateFormat dateFormat = SimpleDateFormat.getDateInstance();
            textView.setText(dateFormat.format(new Date(Globals.USERATTR.bdate * 1000l)));
        }
        textView = (TextView)findViewById(R.id.setting_accounttype);
        textView.setText(Globals.USER.type == UserProfile.AcctType.Private ? R.string.acct_private : R.string.acct_public);
        ImageView imageView = (ImageView)findViewById(R.id.setting_user_profile_image);
        // Without a profile URL Picasso loads the bundled default avatar, while the cover image
        // keeps whatever the layout shows when it has no URL.
        if (!Globals.USER.profileImageUrl.isEmpty()) {
            Picasso.with(getApplicationContext()).load(Globals.USER.profileImageUrl).into(imageView);
        } else {
            Picasso.with(getApplicationContext()).load(R.drawable.user_default_profile).into(imageView);
        }

        imageView = (ImageView)findViewById(R.id.setting_coverimage);
        if (!Globals.USER.coverImageUrl.isEmpty()) {
            Picasso.with(getApplicationContext()).load(Globals.USER.coverImageUrl).into(imageView);
        }

        // The host selection row is shown only to admins; setting it to GONE also removes its
        // click path for everyone else.
        if (!Globals.USERATTR.isAdmin) {
            findViewById(R.id.setting_host_selection_row).setVisibility(View.GONE);
        }
    }

    /**
     * Returns RESULT_OK with photo_changed to the caller; when this activity sits inside a parent
     * activity, the result is set on the parent instead.
     */
    public void goBack(View v) {
        Intent intent = new Intent();
        intent.putExtra("photo_changed", profilePhotoChanged);
        if (getParent() == null) {
            setResult (RESULT_OK, intent);
        } else {
            getParent().setResult (RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        this.goBack(null);
    }

    private void setupRowAction() {
        for (int row_id : row_ids) {
            TableRow row = (TableRow) findViewById(row_id);
            if (row != null) {
                // A gender of 0 or more means one was already saved, so the row is made inert;
                // negative values leave it tappable so it opens SettingGenderChangeActivity.
                if (row_id == R.id.setting_gender_row && Globals.USERATTR.gender >= 0) {
                    row.setClickable(false);
                    row.setEnabled(false);
                } else {
                    row.setClickable(true);
                    row.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; rows whose editor returns something use startActivityForResult
        // with a code handled in onActivityResult, and the others use plain startActivity.
        switch (v.getId()) {
            case R.id.setting_add_contact_row: {
                Intent friendIntent = new Intent(getApplicationContext(), SettingAddFriendActivity.class);
                startActivity(friendIntent);
                break;
            }
            case R.id.setting_my_favoriate_row:
                handleFavoriteMedia();
                break;
            case R.id.setting_avatar_row:{
                Intent avatarIntent= new Intent(this, SettingPhotoActivity.class);
                // The avatar extra tells SettingPhotoActivity to edit the profile image; without
                // it the same screen opens for the cover image, and both share SETTING_PHOTO_CODE.
                avatarIntent.putExtra("avatar", true);
                startActivityForResult(avatarIntent, SETTING_PHOTO_CODE);
                break;
            }
            case R.id.setting_coverimage_row: {
                Intent coverIntent= new Intent(this, SettingPhotoActivity.class);
                startActivityForResult(coverIntent, SETTING_PHOTO_CODE);
                break;
            }
            case R.id.setting_nickname_row:
                handleNameChange();
                break;
            case R.id.setting_bio_row:
                handleBioChange();
                break;
            case R.id.setting_email_row:
                handleEmailChange();
                break;
            case R.id.setting_password_row:
                handlePassowordChange();
                break;
            case R.id.setting_accounttype_row:
                handleAccountTypeChange();
                break;
            case R.id.setting_linked_account_row:
                startActivity(new Intent(this, SettingLinkedAccountActivity.class));
                break;
            case R.id.setting_gender_row:
                handleGenderChange();
                break;
            case R.id.setting_birthdate_row: {
                DialogFragment newFragment = new DatePickerFragment();
                Bundle args = new Bundle();
                // The current bdate, in seconds and possibly 0, goes to the picker under the
                // birthdate key; the chosen date comes back through onBirthdateChanged.
                args.putLong("birthdate", Globals.USERATTR.bdate);
                newFragment.setArguments(args);
                newFragment.show(getSupportFragmentManager(), "datePicker");
                break;
            }
            case R.id.setting_language_row:
                startActivity(new Intent(this, SettingLanguageActivity.class));
                break;
            case R.id.setting_host_selection_row:
                startActivity(new Intent(this, SettingHostSelectionActivity.class));
                break;
            case R.id.setting_about_row: {
                Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(aboutIntent);
                break;
            }
            case R.id.setting_logout_row:
                handleLogout();
                break;
        }
    }

    private void handleFavoriteMedia() {
        startActivity(new Intent(this, FavoriteMediaViewActivity.class));
    }

    private void handleAccountTypeChange() {
        startActivityForResult(new Intent(this, SettingAccoutTypeActivity.class), ACCTTYPE_CHANGE_CODE);
    }

    private void handleGenderChange() {
        startActivityForResult(new Intent(this, SettingGenderChangeActivity.class), GENDER_CHANGE_CODE);
    }

    /**
     * SettingAttrChangeActivity reads the title, current value and request code in its onCreate;
     * request_code selects which validation and update branch it runs.
     */
    private void handleEmailChange() {
        Intent intent = new Intent(this, SettingAttrChangeActivity.class);
        intent.putExtra("title_value", getResources().getString(R.string.email));
        intent.putExtra("display_value", Globals.USERATTR.email);
        intent.putExtra("request_code", EMAIL_CHANGE_CODE);
        startActivityForResult(intent, EMAIL_CHANGE_CODE);
    }

    private void handlePassowordChange() {
        // No display_value is sent, so the editor's text box starts empty instead of showing any
        // stored password.
        Intent intent = new Intent(this, SettingAttrChangeActivity.class);
        intent.putExtra("title_value", getResources().getString(R.string.password));
        intent.putExtra("request_code", PASSWORD_CHANGE_CODE);
        startActivityForResult(intent, PASSWORD_CHANGE_CODE);
    }

    private void handleBioChange() {
        Intent intent = new Intent(this, SettingAttrChangeActivity.class);
        intent.putExtra("title_value", getResources().getString(R.string.bio));
        intent.putExtra("display_value", Globals.USERATTR.bio);
        intent.putExtra("request_code", BIO_CHANGE_CODE);
        startActivityForResult(intent, BIO_CHANGE_CODE);
    }

    private void handleNameChange() {
        Intent intent = new Intent(this, SettingAttrChangeActivity.class);
        intent.putExtra("title_value", getResources().getString(R.string.nickname));
        intent.putExtra("display_value", Globals.USER.displayName);
        intent.putExtra("request_code", NAME_CHANGE_CODE);
        startActivityForResult(intent, NAME_CHANGE_CODE);
    }

    /**
     * Clears the stored credentials and shuts the chat socket on a background thread, then
     * restarts MainActivity in a fresh task; the restart is issued straight after execute and does
     * not wait for that work.
     */
    private void handleLogout() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SharedPreferences credential = getSharedPreferences("com.telrarix.telrarix", MODE_PRIVATE);
                SharedPreferences.Editor editor = credential.edit();
                editor.putString("username", "");
                editor.putString("password", "");
                editor.putBoolean("authenticated", false);
                // commit writes synchronously, which is acceptable because doInBackground runs off
                // the main thread.
                editor.commit();
                ChatWebSocket.shutdown();
                return true;
            }
        };
        task.execute((Void)null);
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, this one
        // included, before MainActivity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NAME_CHANGE_CODE) {
            TextView textView = (TextView)findViewById(R.id.setting_nickname);
            String newValue = data.getStringExtra("display_value");
            if (newValue != null) {
                Globals.USER.displayName = newValue;
                textView.setText(Globals.USER.displayName);
            }
        } else if (requestCode == EMAIL_CHANGE_CODE) {
            TextView textView = (TextView)findViewById(R.id.setting_email);
            String newValue = data.getStringExtra("display_value");
            if (newValue != null) {
                Globals.USERATTR.email = newValue;
                textView.setText(Globals.USERATTR.email);
            }
        } else if (requestCode == PASSWORD_CHANGE_CODE) {
            String newValue = data.getStringExtra("display_value");
            // The editor returns the plain trimmed text; it is saved here as its hex SHA-1 digest,
            // the same form SettingAttrChangeActivity sent to the server, replacing the stored
            // login password.
            if (newValue != null && !newValue.isEmpty()) {
                SharedPreferences credential = getSharedPreferences("com.telrarix.telrarix", MODE_PRIVATE);
                SharedPreferences.Editor editor = credential.edit();
                editor.putString("password", new String(Hex.encodeHex(DigestUtils.sha(newValue))));
                editor.commit();
            }
        } else if (requestCode == BIO_CHANGE_CODE) {
            String newValue = data.getStringExtra("display_value");
            // Bio is written to both USERATTR and USER so either copy reads the new text; this
            // screen has no bio label to refresh.
            if (newValue != null ) {
                Globals.USERATTR.bio = newValue;
                Globals.USER.bio = newValue;
            }
        } else if (requestCode == GENDER_CHANGE_CODE) {
            int gender = data.getIntExtra("gender", -1);
            // Once a gender is saved, the label, chevron and row are locked the same way
            // setupLabels and setupRowAction do on a fresh start.
            if (gender >= 0) {
                Globals.USERATTR.gender = gender;
                TextView textView = (TextView) findViewById(R.id.setting_gender);
                textView.setText(Globals.USERATTR.gender == 1 ? R.string.gender_male : R.string.gender_female);
                ImageView imageView = (ImageView)findViewById(R.id.setting_gender_row_chevron);
                imageView.setVisibility(View.INVISIBLE);
                TableRow row = (TableRow) findViewById(R.id.setting_gender_row);
                row.setClickable(false);
                row.setEnabled(false);
            }
        } else if (requestCode == ACCTTYPE_CHANGE_CODE) {
            // Re-reads Globals.USER.type instead of any result extra, so the label shows whatever
            // type is held there when the result arrives.
            TextView textView = (TextView)findViewById(R.id.setting_accounttype);
            textView.setText(Globals.USER.type == UserProfile.AcctType.Private ? R.string.acct_private : R.string.acct_public);
        } else if (requestCode == SETTING_PHOTO_CODE) {
            // photo_sent defaults to false, so leaving the photo screen without sending keeps
            // profilePhotoChanged and both images as they were.
            boolean photo_sent = data.getBooleanExtra("photo_sent", false);
            if (photo_sent) {
                profilePhotoChanged = true;
                ImageView imageView = (ImageView) findViewById(R.id.setting_user_profile_image);
                if (!Globals.USER.profileImageUrl.isEmpty()) {
                    Picasso.with(getApplicationContext()).load(Globals.USER.profileImageUrl).into(imageView);
                } else {
                    Picasso.with(getApplicationContext()).load(R.drawable.user_default_profile).into(imageView);
                }
                imageView = (ImageView) findViewById(R.id.setting_coverimage);
                if (!Globals.USER.coverImageUrl.isEmpty()) {
                    Picasso.with(getApplicationContext()).load(Globals.USER.coverImageUrl).into(imageView);
                }
            }
        }
    }

    @Override
    public void onBirthdateChanged(long timestamp) {
        // The picker's timestamp is narrowed to int and stored in the same seconds form as bdate,
        // which setupLabels and the success path multiply by 1000 for display.
        final int birthdate = (int)timestamp;
        // A second pick while a request is pending is dropped, not queued.
        if (!updateInProgress) {
            updateInProgress = true;
            UpdateUserTask task = new UpdateUserTask(getApplicationContext());
            task.setBirthdate(birthdate);
            task.setActionType(UpdateUserTask.ActionType.birthdate);
            task.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
                @Override
                public void onSuccess(int errcode) {
                    updateInProgress = false;
                    // onSuccess with a non-zero errcode means the server rejected the change; only
                    // errcode 0 updates Globals and the label, so a rejection keeps the old date
                    // on screen.
                    if (errcode != 0) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.update_accttype_error, Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Globals.USERATTR.bdate = birthdate;
                        TextView textView = (TextView) findViewById(R.id.setting_birthdate);
                        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
                        textView.setText(dateFormat.format(new Date(Globals.USERATTR.bdate * 1000l)));
                    }
                }

                @Override
                public void onFailure(int errcode) {
                    updateInProgress = false;
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.update_accttype_error, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            task.execute((Void) null);
        }
    }
}
