/*
 * Robolectric tests for the settings screen and the screens it opens: photo choice and crop for
 * avatar and cover, text attributes with their input checks, gender and birthdate, account type,
 * linking and unlinking an outside account, host choice, the about pages and the language. Every
 * test gets to settings the way a user does, through the profile tab's settings button, and
 * settings() stores the tab activity and profile fragment in fields, so later checks can return
 * there and read the header. Changes are checked on screen and again through api("login", ...),
 * which shows what the server stored. Picasso delivers images in timed batches, so width() moves
 * the main looper on before reading an image.
 */
package com.telrarix.telrarix;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.setting.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import standin.GalleryStandIn;

import static com.telrarix.telrarix.TestHelper.api;
import static com.telrarix.telrarix.TestHelper.assertToast;
import static com.telrarix.telrarix.TestHelper.back;
import static com.telrarix.telrarix.TestHelper.jpeg;
import static com.telrarix.telrarix.TestHelper.next;
import static com.telrarix.telrarix.TestHelper.post;
import static com.telrarix.telrarix.TestHelper.sha1;
import static com.telrarix.telrarix.TestHelper.tab;
import static com.telrarix.telrarix.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A fresh user registered before each test; every test except adminChoosesHost signs in as
     * this user.
     */
    private int alice;
    /**
     * Set by each call to settings(); a later call replaces both this and me with a new start.
     */
    private MainTabFragmentActivity tabs;
    /**
     * The profile tab fragment of tabs, where changes made in settings show once the user comes
     * back.
     */
    private Fragment me;

    @Before
    public void setUp() throws Exception {
        TestHelper.reset();
        alice = TestHelper.register("alice");
    }

    @Test
    public void settingsShowTheUser() throws Exception {
        api("update_user", "userid", alice, "type", "nickname", "displayname", "Ally");
        api("update_user", "userid", alice, "type", "gender", "gender", 0);
        // The birthdate is stored in seconds; the expected text below formats it as milliseconds,
        // the same number times 1000.
        api("update_user", "userid", alice, "type", "birthdate", "birthdate", 631152000);
        api("update_user", "userid", alice, "type", "account_type", "private", 1);
        // One profile-type and one cover-type post give the user an avatar and a cover for the
        // settings thumbnails.
        for (String type : new String[]{"profile", "cover"}) post(alice, "", 1, "type", type);
        SettingActivity settings = settings("alice");
        assertEquals("alice", text(settings, R.id.setting_username));
        assertEquals("Ally", text(settings, R.id.setting_nickname));
        assertEquals("alice@mail.example", text(settings, R.id.setting_email));
        // Gender 0 shows as Female; once a gender is set its row is disabled, so it cannot be
        // changed again.
        assertEquals("Female", text(settings, R.id.setting_gender));
        assertFalse(settings.findViewById(R.id.setting_gender_row).isEnabled());
        assertEquals(DateFormat.getDateInstance().format(new Date(631152000000L)), text(settings, R.id.setting_birthdate));
        assertEquals("Private", text(settings, R.id.setting_accounttype));
        // The host selection row is hidden for a normal user; adminChoosesHost shows it for the
        // "admin" user.
        assertFalse(settings.findViewById(R.id.setting_host_selection_row).isShown());
        // Both thumbnails are drawn 40 pixels wide; width() gives -1 until a bitmap arrives, so
        // the poll keeps going.
        waitFor(() -> width(settings.findViewById(R.id.setting_user_profile_image)) == 40
                && width(settings.findViewById(R.id.setting_coverimage)) == 40);
    }

    @Test
    public void changeAvatarAndCover() throws Exception {
        // Registers GalleryStandIn under the MediaStore authority, so the photo picker reads the
        // one image inserted below.
        Robolectric.setupContentProvider(GalleryStandIn.class, MediaStore.AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (OutputStream out = cr.openOutputStream(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()))) {
            // A 400 by 300 JPEG, a 4:3 photo, used for both the avatar and the cover.
            out.write(jpeg(400, 300));
        }
        SettingActivity settings = settings("alice");
        pickPhoto(settings, R.id.setting_avatar_row);
        pickPhoto(settings, R.id.setting_coverimage_row);
        settings.onBackPressed();
        back(tabs, settings);
        // Back on the profile, the avatar is drawn 120 wide and the cover 320 wide.
        waitFor(() -> width(me.getView().findViewById(R.id.profile_view_header_avatarimage)) == 120);
        waitFor(() -> width(me.getView().findViewById(R.id.profile_view_header_coverimage)) == 320);
        // the 4:3 photo's cover is cut to the 10:7 box
        ImageView cover = (ImageView) me.getView().findViewById(R.id.profile_view_header_coverimage);
        // The 4:3 photo at 320 wide would be 240 high; cropped to the 10:7 box it is 320 * 7 / 10
        // = 224.
        assertEquals(224, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void photoNeedsGalleryPermission() throws Exception {
        SettingActivity settings = settings("alice");
        click(settings, R.id.setting_avatar_row);
        SettingPhotoActivity photo = next(settings, SettingPhotoActivity.class);
        // A grant result of -1 is PERMISSION_DENIED, so the photo screen asks the user to grant
        // access instead of listing photos.
        photo.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertToast(R.string.share_grant_permission);
    }

    @Test
    public void changeNicknameEmailPasswordAndBio() throws Exception {
        SettingActivity settings = settings("alice");
        // The surrounding spaces are trimmed before saving, so the nickname shows as "Ally".
        change(settings, R.id.setting_nickname_row, " Ally ");
        assertEquals("Ally", text(settings, R.id.setting_nickname));
        change(settings, R.id.setting_email_row, "ally@mail.example");
        assertEquals("ally@mail.example", text(settings, R.id.setting_email));
        change(settings, R.id.setting_password_row, "newpass");
        change(settings, R.id.setting_bio_row, "Hiking and tea");
        settings.onBackPressed();
        back(tabs, settings);
        // The bio shows on the profile header as soon as settings is left.
        assertEquals("Hiking and tea", ((TextView) me.getView().findViewById(R.id.profile_view_header_bio)).getText().toString());
        tab(tabs, "tab_home");
        // Switching away and back checks that the bio survives the tab being shown again, not only
        // the first return.
        tab(tabs, "tab_me");
        assertEquals("Hiking and tea", ((TextView) me.getView().findViewById(R.id.profile_view_header_bio)).getText().toString());

        // Logging in with the new password's SHA-1 proves the password change reached the server
        // and returns the stored user fields.
        JSONObject user = api("login", "username", "alice", "password", sha1("newpass"));
        assertEquals("Ally", user.getString("displayname"));
        assertEquals("ally@mail.example", user.getString("email"));
        assertEquals("Hiking and tea", user.getString("bio"));
        // the next start logs in with the new password
        Globals.USER = new UserProfile();
        // Globals.USER is emptied just before, so reaching the tabs with alice's id means
        // MainActivity signed in again on its own.
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), MainTabFragmentActivity.class);
        assertEquals(alice, Globals.USER.userid);
    }

    @Test
    public void attributeChecks() throws Exception {
        // bob exists so that his email is already taken.
        TestHelper.register("bob");
        SettingActivity settings = settings("alice");
        // Each check returns the toast, and the attribute screen stays open; only spaces counts as
        // an empty nickname.
        assertEquals(settings.getString(R.string.nickname_empty_error), change(settings, R.id.setting_nickname_row, "  "));
        assertEquals(settings.getString(R.string.email_invalid_error), change(settings, R.id.setting_email_row, "ally@"));
        assertEquals(settings.getString(R.string.password_invalid_error), change(settings, R.id.setting_password_row, "abc"));
        // Taking bob's email is refused by the server, which shows as the general update error
        // rather than a format error.
        assertEquals(settings.getString(R.string.update_user_general_error), change(settings, R.id.setting_email_row, "bob@mail.example"));
        // The refused changes left the stored email as registered.
        assertEquals("alice@mail.example", api("login", "username", "alice", "password", sha1("secret")).getString("email"));
    }

    @Test
    public void setGenderOnceAndBirthdate() throws Exception {
        SettingActivity settings = settings("alice");
        click(settings, R.id.setting_gender_row);
        SettingGenderChangeActivity gender = next(settings, SettingGenderChangeActivity.class);
        // Saving before choosing anything shows update_gender_select and keeps the screen open.
        gender.updateGender(null);
        assertToast(R.string.update_gender_select);
        click(gender, R.id.setting_gender_male_row);
        gender.updateGender(null);
        back(settings, gender);
        assertEquals("Male", text(settings, R.id.setting_gender));
        // Once saved, the gender row is disabled, as in settingsShowTheUser.
        assertFalse(settings.findViewById(R.id.setting_gender_row).isEnabled());

        click(settings, R.id.setting_birthdate_row);
        // The date picker dialog is shown through a posted step, so the looper is idled before the
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(1990, Calendar.MAY, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar day = Calendar.getInstance();
        // clear() zeroes the time fields, so day is midnight of that date and matches what the app
        // stores and shows.
        day.clear();
        day.set(1990, Calendar.MAY, 17);
        String shown = DateFormat.getDateInstance().format(day.getTime());
        waitFor(() -> shown.equals(text(settings, R.id.setting_birthdate)));
        JSONObject user = api("login", "username", "alice", "password", sha1("secret"));
        assertEquals(1, user.getInt("gender"));
        // The server stores seconds, so the millisecond time is divided by 1000.
        assertEquals(day.getTimeInMillis() / 1000, user.getLong("birthdate"));
    }

    @Test
    public void privateAccountNeedsApproval() throws Exception {
        SettingActivity settings = settings("alice");
        click(settings, R.id.setting_accounttype_row);
        SettingAccoutTypeActivity type = next(settings, SettingAccoutTypeActivity.class);
        // A new account starts as public.
        assertTrue(((RadioButton) type.findViewById(R.id.setting_acct_public_radio)).isChecked());
        click(type, R.id.setting_acct_private_row);
        // updateAcctType saves the choice; the screen then finishes and settings shows Private.
        type.updateAcctType(null);
        back(settings, type);
        assertEquals("Private", text(settings, R.id.setting_accounttype));

        assertEquals(1, api("login", "username", "alice", "password", sha1("secret")).getInt("private"));
    }

    @Test
    public void linkAndUnlinkAccount() throws Exception {
        SettingActivity settings = settings("alice");
        click(settings, R.id.setting_linked_account_row);
        SettingLinkedAccountActivity linked = next(settings, SettingLinkedAccountActivity.class);
        TextView label = (TextView) linked.findViewById(R.id.linked_account_instagram_username);
        // While nothing is linked, the row opens the authorization web page.
        click(linked, R.id.linked_account_activity_instagram_row);
        AccountAuthorizationActivity auth = next(linked, AccountAuthorizationActivity.class);
        WebView web = (WebView) auth.findViewById(R.id.account_authorization_webview);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // the provider: the user signs in, and it sends the browser back to the callback
        String loaded = shadowOf(web).getLastLoadedUrl();
        // Takes the redirect_uri parameter out of the loaded page address and adds a code, making
        // the address the provider would send the browser to after sign-in.
        String callback = loaded.replaceAll(".*redirect_uri=(.*)&response_type.*", "$1") + "&code=ally_ig";
        HttpURLConnection connection = (HttpURLConnection) new URL(callback).openConnection();
        // Requesting that address directly lets the callback store the linked account for this
        // user; 200 means it was accepted.
        assertEquals(200, connection.getResponseCode());
        // Reporting the callback page as finished is what makes the authorization screen close.
        shadowOf(web).getWebViewClient().onPageFinished(web, callback);
        assertTrue(auth.isFinishing());
        back(linked, auth);
        waitFor(() -> "ally_ig".equals(label.getText().toString()));

        click(linked, R.id.linked_account_activity_instagram_row);
        AccountUnlinkActivity unlink = next(linked, AccountUnlinkActivity.class);
        // Once linked, the same row opens the unlink screen, which shows the linked username.
        assertEquals("ally_ig", text(unlink, R.id.account_unlink_username));
        click(unlink, R.id.account_unlink_action);
        back(linked, unlink);
        assertEquals(linked.getString(R.string.not_linked), label.getText().toString());
        // After unlinking, the server lists no linked accounts for alice.
        assertEquals(0, api("get_3rd_account", "userid", alice).getJSONArray("accounts").length());
        click(linked, R.id.linked_account_activity_instagram_row);
        // With nothing linked again, the row goes back to opening authorization.
        next(linked, AccountAuthorizationActivity.class);
    }

    @Test
    public void adminChoosesHost() throws Exception {
        TestHelper.register("admin");
        SettingActivity settings = settings("admin");
        click(settings, R.id.setting_host_selection_row);
        SettingHostSelectionActivity hosts = next(settings, SettingHostSelectionActivity.class);
        // Saving with nothing chosen only shows a toast and stays on the screen.
        hosts.updateHost(null);
        assertEquals("Please make a selection.", ShadowToast.getTextOfLatestToast());
        click(hosts, R.id.setting_host_selection_US_STAGING_row);
        hosts.updateHost(null);
        // The chosen host is saved under "apihost" in the app's preferences.
        assertEquals("https://apistaging.service.example",
                hosts.getSharedPreferences(Globals.PreferenceName, 0).getString("apihost", ""));
        // the login screen starts a new task, so Back cannot return to the signed-out tabs
        assertTrue((shadowOf(hosts).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // After the host changes the app goes to MainActivity, which shows the login image grid
        // and starts nothing, so it does not sign in again by itself.
        MainActivity main = next(hosts, MainActivity.class);
        assertTrue(main.findViewById(R.id.image_grid).isShown());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aboutOpensLicenceTermsAndPrivacy() throws Exception {
        SettingActivity settings = settings("alice");
        click(settings, R.id.setting_about_row);
        AboutActivity about = next(settings, AboutActivity.class);
        int[] rows = {R.id.about_activity_open_license_row, R.id.about_activity_terms_row, R.id.about_activity_privacy_row};
        // The licence is a raw resource packed in the app; terms and privacy are web pages, each
        // opened in WebViewActivity.
        String[] urls = {"file:///android_res/raw/open_source_license.html",
                "http://www.photoshare.example/ios/support/tmc.html", "http://www.photoshare.example/ios/support/privacy.html"};
        for (int i = 0; i < rows.length; i++) {
            click(about, rows[i]);
            WebViewActivity page = next(about, WebViewActivity.class);
            assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.web_view_webview)).getLastLoadedUrl());
        }
    }

    @Test
    public void chooseLanguage() throws Exception {
        SettingActivity settings = settings("alice");
        SettingLanguageActivity language = language(settings);
        // English is the choice shown at first.
        assertTrue(((RadioButton) language.findViewById(R.id.setting_language_english_radio)).isChecked());
        click(language, R.id.setting_language_chinese_row);
        language.updateLanguage(null);
        // The choice sets both CONFIG.language and the default Locale, which the screens opened
        // afterwards use.
        assertEquals("zh", CONFIG.language);
        assertEquals("zh", Locale.getDefault().getLanguage());

        // the screens opened after the choice speak Chinese
        settings = settings("alice");
        // The Chinese labels show on the tab indicator and on the account type row.
        assertEquals("首页", text(tabs, R.id.tab_indicator_title));
        assertEquals("公开", text(settings, R.id.setting_accounttype));
        language = language(settings);
        assertTrue(((RadioButton) language.findViewById(R.id.setting_language_chinese_radio)).isChecked());
        // Saving the language already chosen keeps it.
        language.updateLanguage(null);
        assertEquals("zh", CONFIG.language);
        language = language(settings);
        click(language, R.id.setting_language_english_row);
        language.updateLanguage(null);
        assertEquals("en", CONFIG.language);
        assertEquals("en", Locale.getDefault().getLanguage());
        // Back in English, a fresh settings screen shows the account type as "Public".
        assertEquals("Public", text(settings("alice"), R.id.setting_accounttype));
    }

    // ---- helpers

    /** The settings screen, reached from the app's start: the profile tab's settings button. */
    private SettingActivity settings(String username) throws Exception {
        // Starts the app signed in as the user and opens the profile tab; both are kept in the
        // fields that tests read later.
        tabs = TestHelper.startAs(username);
        me = tab(tabs, "tab_me");
        me.getView().findViewById(R.id.profile_view_header_setting).performClick();
        return next(tabs, SettingActivity.class);
    }

    /**
     * Runs one photo choice through the picker and crop screens, and returns to settings with both
     * closed.
     */
    private void pickPhoto(SettingActivity settings, int row) throws Exception {
        click(settings, row);
        SettingPhotoActivity photo = next(settings, SettingPhotoActivity.class);
        GridView grid = (GridView) photo.findViewById(R.id.setting_photo_grid);
        // Before permission is granted the picker lists no photos.
        assertEquals(0, grid.getAdapter().getCount());
        // the user allows access to the photos when asked
        photo.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        SettingPhotoCropActivity crop = next(photo, SettingPhotoCropActivity.class);
        ImageView image = (ImageView) crop.findViewById(R.id.setting_photo_crop_imageview);
        // The crop screen loads the photo asynchronously, so sending before it is drawn would have
        // nothing to crop.
        waitFor(() -> image.getDrawable() != null);
        crop.sendPhoto(null);
        // Each screen is returned from in order, crop then picker, so settings receives the
        // result.
        back(photo, crop);
        back(settings, photo);
    }

    /** Types the value into the attribute screen of the row and saves; returns the toast, if any. */
    private String change(SettingActivity settings, int row, String value) throws Exception {
        // Clears old toasts so a toast from an earlier change is not taken for this one's.
        ShadowToast.reset();
        click(settings, row);
        SettingAttrChangeActivity attr = next(settings, SettingAttrChangeActivity.class);
        ((EditText) attr.findViewById(R.id.setting_attr_edit_textbox)).setText(value);
        attr.updateAttr(null);
        // Either the screen finishes after a successful save or a toast reports the refusal; the
        // wait stops at the first of the two.
        waitFor(() -> attr.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        // A refused change leaves the screen open and returns the error text; a saved one returns
        // an empty string.
        if (!attr.isFinishing()) return ShadowToast.getTextOfLatestToast();
        back(settings, attr);
        return "";
    }

    private SettingLanguageActivity language(SettingActivity settings) throws Exception {
        click(settings, R.id.setting_language_row);
        return next(settings, SettingLanguageActivity.class);
    }

    /** The width of the image shown; Picasso delivers its loads in batches 200 ms apart, so time moves on. */
    private int width(View image) {
        // Idles the main looper 200 ms per call so that each poll lets the next Picasso batch be
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Object drawable = ((ImageView) image).getDrawable();
        // -1 means no bitmap has been set yet, so width polls keep waiting.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    private String text(Activity activity, int id) {
        // Reads the first view with this id in the activity, as in the tab title check, where the
        // first tab's indicator is found.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
