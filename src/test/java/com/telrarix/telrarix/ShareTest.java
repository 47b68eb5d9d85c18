/*
 * Robolectric tests drive photo sharing from start to upload. They cover picking gallery photos in
 * the Share tab, taking one with the camera, setting captions and rotation in the editor, and
 * choosing place, audience and mentions on the share screen. They also cover accepting images that
 * another app shares. Each test registers users through TestHelper and checks the outcome through
 * server calls such as homefeed and get_message. The helpers chain together: addToGallery fills
 * the gallery, openShareTab answers the permission request, pickAndEdit goes from login to the
 * editor, choose works the pickers started for a result, and backToTheTabs waits for the upload to
 * end. Some tests point CONFIG.ApiUri at a failing address so that an upload or login fails.
 */
package com.telrarix.telrarix;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.ShareContact;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import standin.GalleryStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Application context used for the content resolver, shared preferences and string lookups in
     * every helper.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHelper.reset();
        // A fresh gallery provider is registered under the media authority for each test, so the
        // gallery holds only the photos that test adds;
        // takePhotoSavesItToTheGalleryAndOpensTheEditor relies on it starting at zero rows.
        Robolectric.setupContentProvider(GalleryStandIn.class, MediaStore.AUTHORITY);
    }

    /** Puts a 40x30 JPEG into the gallery as a camera app would, with its place. */
    private Uri addToGallery(double lat, double lon) throws Exception {
        ContentResolver cr = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.LATITUDE, lat);
        values.put(MediaStore.Images.Media.LONGITUDE, lon);
        // Rows get ids in insert order starting at 1, so after 11 inserts the newest is media/11,
        // as pickUpToTenPhotosInTheShareTab asserts.
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = cr.openOutputStream(uri)) {
            // The JPEG bytes are written to the row's own uri, so readers decode a width of 40 and
            // a height of 30.
            out.write(TestHelper.jpeg(40, 30));
        }
        return uri;
    }

    private int galleryCount() {
        // Only the _ID column is asked for, because just the row count matters.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, null, null, null)) {
            return c.getCount();
        }
    }

    /** Opens the Share tab and answers the storage permission request it makes. */
    private GridView openShareTab(MainTabFragmentActivity tabs, boolean grant) {
        TestHelper.tab(tabs, "tab_share");
        // Opening the tab is what makes the permission request, so the last requested permission
        // is the one to answer.
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) {
            // The shadow application has to hold the grant too, so later permission checks agree
            // with the callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Two answers are sent, both the same, so the request is taken to name two permissions.
        tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer, answer});
        // Activities started so far are dropped, so a later getNextStartedActivity sees only what
        // the test itself starts.
        shadowOf(tabs).clearNextStartedActivities();
        // Runs the work posted to the main thread, such as filling the grid, before the grid is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) tabs.findViewById(R.id.tab_share_gallery_photo_grid);
    }

    /** From the start as the user: picks the n newest gallery photos and opens the editor with them. */
    private PhotoEditActivity pickAndEdit(String username, int n) throws Exception {
        MainTabFragmentActivity tabs = TestHelper.startAs(username);
        GridView grid = openShareTab(tabs, true);
        for (int i = 0; i < n; i++) {
            // Taps the first n cells; the grid lists the newest photo first.
            grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
        }
        tabs.findViewById(R.id.tab_share_next_step).performClick();
        return TestHelper.next(tabs, PhotoEditActivity.class);
    }

    /** Builds the screen `from` started for a result. */
    private static Activity forResult(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call to forResult consumes
        // one started screen.
        Intent started = shadowOf(from).getNextStartedActivity();
        // The screen's class is loaded from the intent's component name and taken through setup,
        // which creates, starts, resumes and shows it.
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
    }

    /**
     * Taps a row of the share screen, then the option row (if any) of the screen it opens, and the
     * named contact (if any) in the contact picker that opens or that option opens.
     */
    private static void choose(Activity share, int row, int option, String contact) throws Exception {
        share.findViewById(row).performClick();
        Activity screen = forResult(share);
        if (option != 0) {
            screen.findViewById(option).performClick();
        }
        if (contact != null) {
            // With no option, the tapped row opened the contact picker itself; otherwise the
            // option row opens the picker from the intermediate screen.
            Activity picker = option == 0 ? screen : forResult(screen);
            final ListView list = (ListView) picker.findViewById(R.id.photo_share_contact_table);
            // Contacts load in the background, so the list is polled until it has rows before any
            // row is matched by name.
            TestHelper.waitFor(() -> list.getChildCount() > 0);
            for (int i = 0; i < list.getCount(); i++) {
                if (((ShareContact) list.getItemAtPosition(i)).name.equals(contact)) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                }
            }
            // Pressing back ends the picker, and TestHelper.back then carries that ending to the
            // screen below, first to the option screen and then to the share screen.
            picker.onBackPressed();
            if (option != 0) {
                TestHelper.back(screen, picker);
            }
        }
        TestHelper.back(share, screen);
    }

    /** Waits until the upload has ended in the tabs. */
    private static void backToTheTabs(final Activity share) throws Exception {
        // A one-element array lets the lambda keep the intent it found, since locals captured by a
        // lambda must be effectively final.
        final Intent[] next = new Intent[1];
        // Each poll removes the next started activity, so the loop ends at the first one started
        // after the send.
        TestHelper.waitFor(() -> (next[0] = shadowOf(share).getNextStartedActivity()) != null);
        assertEquals(MainTabFragmentActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** alice, with bob and carol following her and a photo taken in Paris in the gallery. */
    private int[] aliceAndTwoFollowers() throws Exception {
        int[] ids = {TestHelper.register("alice"), TestHelper.register("bob"), TestHelper.register("carol")};
        for (int fan : new int[] {ids[1], ids[2]}) {
            // Each follower follows alice with itself as me and fromuser, so ids[1] and ids[2]
            // follow ids[0].
            TestHelper.api("follow_user", "me", fan, "fromuser", fan, "touser", ids[0]);
        }
        // Returned ids are in the order alice, bob, carol; the one gallery photo carries
        // coordinates that the share screen later shows as Paris.
        addToGallery(48.86, 2.35);
        return ids;
    }

    private static JSONArray feed(int userid) throws Exception {
        // Reads the media_list array of the user's home feed from the server.
        return TestHelper.api("homefeed", "userid", userid).getJSONArray("media_list");
    }

    @Test
    public void pickUpToTenPhotosInTheShareTab() throws Exception {
        TestHelper.register("alice");
        // Eleven photos is one more than the ten the picker accepts.
        for (int i = 0; i < 11; i++) {
            addToGallery(48.86, 2.35);
        }
        MainTabFragmentActivity tabs = TestHelper.startAs("alice");
        GridView grid = openShareTab(tabs, true);
        assertEquals(11, grid.getCount());
        for (int i = 0; i < 11; i++) {
            grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
        }
        // The eleventh tap is refused with the limit toast, so only ten photos reach the editor.
        TestHelper.assertToast(R.string.photo_exceed_max_error);
        tabs.findViewById(R.id.tab_share_next_step).performClick();
        PhotoEditActivity edit = TestHelper.next(tabs, PhotoEditActivity.class);
        ArrayList<Media> photos = edit.getIntent().getParcelableArrayListExtra("photos");
        assertEquals(10, photos.size());
        // The first photo passed on is the newest, media/11, with its size and latitude read from
        // the gallery row.
        assertEquals("content://media/external/images/media/11", photos.get(0).url);
        assertEquals(40, photos.get(0).imgWidth);
        assertEquals(48.86, photos.get(0).location.getLatitude(), 0.001);
    }

    @Test
    public void deniedStoragePermissionLeavesTheGridEmpty() throws Exception {
        TestHelper.register("alice");
        addToGallery(0, 0);
        GridView grid = openShareTab(TestHelper.startAs("alice"), false);
        TestHelper.assertToast(R.string.share_grant_permission);
        // When storage is refused, the grid stays empty even though the gallery holds a photo.
        assertEquals(0, grid.getCount());
    }

    @Test
    public void takePhotoSavesItToTheGalleryAndOpensTheEditor() throws Exception {
        TestHelper.register("alice");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        // Registers an activity for the capture intent, so the take-photo button finds a camera to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Built through its own controller so the same screen can be recreated later in the test.
        ActivityController<MainTabFragmentActivity> screen = Robolectric.buildActivity(MainTabFragmentActivity.class, TestHelper.startAs("alice").getIntent()).setup();
        MainTabFragmentActivity tabs = screen.get();
        openShareTab(tabs, true);

        // cancelled: the camera wrote nothing
        tabs.findViewById(R.id.photo_share_take_photo).performClick();
        Intent shot = shadowOf(tabs).getNextStartedActivity();
        shadowOf(tabs).receiveResult(shot, Activity.RESULT_CANCELED, null);
        // A cancelled shot leaves no gallery row and starts no editor.
        assertEquals(0, galleryCount());
        assertNull(shadowOf(tabs).getNextStartedActivity());

        tabs.findViewById(R.id.photo_share_take_photo).performClick();
        shot = shadowOf(tabs).getNextStartedActivity();
        // Writes the picture to the output uri the app passed, as a camera app does.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(TestHelper.jpeg(40, 30));
        }
        // the screen is made again (turned, or its process ended) while the camera is open
        int request = shadowOf(tabs).getNextStartedActivityForResult().requestCode;
        tabs = screen.recreate().get();
        // The result reaches only the new instance, which still has to open the editor with the
        // 40x30 photo, so where the photo went must outlive the old instance.
        shadowOf(tabs).callOnActivityResult(request, Activity.RESULT_OK, null);
        PhotoEditActivity edit = TestHelper.next(tabs, PhotoEditActivity.class);
        ArrayList<Media> photos = edit.getIntent().getParcelableArrayListExtra("photos");
        assertEquals(30, photos.get(0).imgHeight);
        // Exactly one row remains, for the kept shot.
        assertEquals(1, galleryCount());
    }

    @Test
    public void captionAndRotateEachPhotoThenUpload() throws Exception {
        int alice = TestHelper.register("alice");
        addToGallery(0, 0);
        addToGallery(0, 0);
        final PhotoEditActivity edit = pickAndEdit("alice", 2);
        ViewPager pager = (ViewPager) edit.findViewById(R.id.photo_edit_grid);
        // Pages are tagged with their index, so tag 0 is the first photo's page.
        final ImageView first = (ImageView) pager.findViewWithTag(0).findViewById(R.id.photo_edit_cell_imageview);
        TestHelper.waitFor(() -> first.getDrawable() != null);
        ((EditText) edit.findViewById(R.id.photo_edit_caption)).setText("turned");
        edit.findViewById(R.id.photo_edit_rotate).performClick();
        // Rotating the 40x30 photo a quarter turn swaps its sides, so the width becomes 30.
        TestHelper.waitFor(() -> ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() == 30);
        pager.setCurrentItem(1, false);
        ((EditText) edit.findViewById(R.id.photo_edit_caption)).setText("as taken");
        edit.findViewById(R.id.photo_edit_next_step).performClick();

        PhotoShareActivity share = TestHelper.next(edit, PhotoShareActivity.class);
        // The first photo was rotated by -90 and the second not at all.
        assertEquals(Arrays.asList(-90, 0), share.getIntent().getIntegerArrayListExtra("rotate_specs"));
        assertEquals("turned", ((TextView) share.findViewById(R.id.photo_share_caption)).getText().toString());
        // a second press while the photos are re-encoded cancels; a failed upload is sent again
        final TextView send = (TextView) share.findViewById(R.id.photo_share_send);
        send.performClick();
        send.performClick();
        // The second press put the button back to its send label.
        assertEquals(app.getString(R.string.action_send), send.getText().toString());
        CONFIG.ApiUri = "http://127.0.0.1:1/ios/";
        send.performClick();
        TestHelper.waitFor(() -> send.getText().toString().equals(app.getString(R.string.action_send)));
        // The error toast and the restored send label show that the failed upload can be sent
        // again.
        TestHelper.assertToast(R.string.photo_upload_error);
        CONFIG.ApiUri = "http://127.0.0.1:8080/ios/";
        send.performClick();
        backToTheTabs(share);

        // Both photos become one post: the post's own fields describe the first, rotated photo (30
        // by 40), and its media_list holds the second.
        assertEquals(1, feed(alice).length());
        JSONObject post = feed(alice).getJSONObject(0);
        JSONObject second = post.getJSONArray("media_list").getJSONObject(0);
        assertEquals("turned", post.getString("caption"));
        assertEquals(30, post.getInt("width"));
        assertEquals(40, post.getInt("height"));
        assertEquals("as taken", second.getString("caption"));
        assertEquals(40, second.getInt("width"));
    }

    @Test
    public void nextStepBeforeTheFirstPageAndRotateBeforeThePhotoHasLoaded() throws Exception {
        TestHelper.register("alice");
        addToGallery(0, 0);
        MainTabFragmentActivity tabs = TestHelper.startAs("alice");
        GridView grid = openShareTab(tabs, true);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        tabs.findViewById(R.id.tab_share_next_step).performClick();
        // the photo loads slowly, and the editor is not laid out yet: its pager has shown no page
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ActivityController<PhotoEditActivity> edit = Robolectric.buildActivity(PhotoEditActivity.class,
                shadowOf(tabs).getNextStartedActivity()).create().start().resume();
        edit.get().findViewById(R.id.photo_edit_next_step).performClick();
        // Next step still opens the share screen before any page exists.
        assertEquals(PhotoShareActivity.class.getName(), shadowOf(edit.get()).getNextStartedActivity().getComponent().getClassName());
        edit.visible();
        shadowOf(Looper.getMainLooper()).idle();
        edit.get().findViewById(R.id.photo_edit_rotate).performClick();
        edit.get().findViewById(R.id.photo_edit_next_step).performClick();
        // A rotate tapped before the photo loaded leaves the rotation at 0.
        assertEquals(Arrays.asList(0), shadowOf(edit.get()).getNextStartedActivity().getIntegerArrayListExtra("rotate_specs"));
    }

    @Test
    public void rotatedPhotoDeletedFromTheGalleryShowsEmpty() throws Exception {
        TestHelper.register("alice");
        for (int i = 0; i < 3; i++) addToGallery(0, 0);
        final PhotoEditActivity edit = pickAndEdit("alice", 3);
        ViewPager pager = (ViewPager) edit.findViewById(R.id.photo_edit_grid);
        final ImageView first = (ImageView) pager.findViewWithTag(0).findViewById(R.id.photo_edit_cell_imageview);
        TestHelper.waitFor(() -> first.getDrawable() != null);
        edit.findViewById(R.id.photo_edit_rotate).performClick();
        // With the default of one page kept on each side, moving to page 2 drops page 0, so going
        // back builds it again from the gallery.
        pager.setCurrentItem(2, false);
        // the photos are deleted while the editor is open; the rotated first page is built again
        for (File f : app.getCacheDir().listFiles((dir, name) -> name.startsWith("gallery-"))) f.delete();
        pager.setCurrentItem(0, false);
        // the page's load has ended once a later background task runs
        final boolean[] done = {false};
        // AsyncTask.execute queues on the serial executor, so this task runs only after the page's
        // queued load has finished.
        AsyncTask.execute(() -> done[0] = true);
        TestHelper.waitFor(() -> done[0]);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView again = (ImageView) pager.findViewWithTag(0).findViewById(R.id.photo_edit_cell_imageview);
        // The rebuilt page of the deleted, rotated photo holds a drawable with no bitmap.
        assertNull(((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    @Test
    public void shareWithPlaceAudienceAndMentions() throws Exception {
        int[] ids = aliceAndTwoFollowers();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6);
        here.setLongitude(139.7);
        // Gives the GPS provider a last known position, which the share screen uses for its
        // current-location choice.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        PhotoEditActivity edit = pickAndEdit("alice", 1);
        ((EditText) edit.findViewById(R.id.photo_edit_caption)).setText("hello");
        edit.findViewById(R.id.photo_edit_next_step).performClick();
        final PhotoShareActivity share = TestHelper.next(edit, PhotoShareActivity.class);
        final TextView place = (TextView) share.findViewById(R.id.photo_share_location);
        // The first place shown comes from the photo's own coordinates, not from the device.
        TestHelper.waitFor(() -> place.getText().toString().equals("Paris,Ile-de-France,France"));

        choose(share, R.id.photo_share_location_row, R.id.share_location_current_row, null);
        assertEquals("Tokyo,Tokyo,Japan", place.getText().toString());
        // a picker that ends without a result intent changes nothing
        share.findViewById(R.id.photo_share_sharewith_row).performClick();
        // The audience picker is cancelled here before it is chosen for real.
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        choose(share, R.id.photo_share_sharewith_row, R.id.share_mode_selected_row, "bob");
        assertEquals("1 users", ((TextView) share.findViewById(R.id.photo_share_with)).getText().toString());
        // Option 0 means the mention row opens the contact picker directly.
        choose(share, R.id.photo_share_mention_row, 0, "carol");

        share.findViewById(R.id.photo_share_send).performClick();
        backToTheTabs(share);
        JSONObject post = feed(ids[1]).getJSONObject(0);
        assertEquals("hello", post.getString("caption"));
        // The sent place name has the country code appended to the shown text.
        assertEquals("Tokyo,Tokyo,Japan,JP", post.getString("placename"));
        assertEquals(2, post.getInt("access"));
        assertEquals(1, feed(ids[0]).length());
        // bob, the selected user, sees the post; carol follows alice but was not selected, so her
        // feed stays empty.
        assertEquals(0, feed(ids[2]).length());
        // the mention reaches carol as a message from alice
        JSONObject mention = TestHelper.api("get_message", "userid", ids[2]).getJSONArray("message").getJSONObject(0);
        assertEquals(ids[0], mention.getInt("userid"));
    }

    @Test
    public void shareWithAllButSelectedUsersAndNoPlace() throws Exception {
        int[] ids = aliceAndTwoFollowers();
        PhotoEditActivity edit = pickAndEdit("alice", 1);
        edit.findViewById(R.id.photo_edit_next_step).performClick();
        final PhotoShareActivity share = TestHelper.next(edit, PhotoShareActivity.class);
        final TextView place = (TextView) share.findViewById(R.id.photo_share_location);
        // Waits until the photo's place is shown before choosing none, so the later load cannot
        // fill the field again.
        TestHelper.waitFor(() -> place.getText().length() > 0);
        choose(share, R.id.photo_share_location_row, R.id.share_location_none_row, null);
        assertEquals("", place.getText().toString());
        choose(share, R.id.photo_share_sharewith_row, R.id.share_mode_exclude_row, "carol");
        assertEquals("Everyone but 1 users", ((TextView) share.findViewById(R.id.photo_share_with)).getText().toString());

        share.findViewById(R.id.photo_share_send).performClick();
        backToTheTabs(share);
        JSONObject post = feed(ids[1]).getJSONObject(0);
        assertEquals("", post.getString("placename"));
        assertEquals(4, post.getInt("access"));
        // bob sees the post; carol, the excluded follower, does not.
        assertEquals(0, feed(ids[2]).length());
    }

    private ShareIntentActivity shareFromAnotherApp(String action, ArrayList<Uri> uris) {
        Intent intent = new Intent(action).setType("image/jpeg");
        // A multiple share puts the uri list in EXTRA_STREAM; any other action gets only the first
        // uri.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        return Robolectric.buildActivity(ShareIntentActivity.class, intent).setup().get();
    }

    private void saveLogin(String username, String password) {
        // Marks the login as saved, with the password stored as its TestHelper.sha1 hash.
        app.getSharedPreferences(Globals.PreferenceName, 0).edit().putBoolean("authenticated", true)
                .putString("username", username).putString("password", TestHelper.sha1(password)).commit();
    }

    @Test
    public void shareFromAnotherAppWithSavedLogin() throws Exception {
        int alice = TestHelper.register("alice");
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(addToGallery(0, 0), addToGallery(0, 0)));
        saveLogin("alice", "secret");
        // a process the share started: MainActivity never ran
        CONFIG.ApiUri = "http://127.0.0.1:1/ios/";
        ShareIntentActivity shareIntent = shareFromAnotherApp(Intent.ACTION_SEND_MULTIPLE, uris);
        PhotoEditActivity edit = TestHelper.next(shareIntent, PhotoEditActivity.class);
        ArrayList<Media> photos = edit.getIntent().getParcelableArrayListExtra("photos");
        assertEquals(2, photos.size());
        // Photos keep the order of the shared uris.
        assertEquals(uris.get(1).toString(), photos.get(1).url);
        assertEquals(40, photos.get(1).imgWidth);
        assertEquals(alice, Globals.USER.userid);
        TestHelper.waitFor(() -> ChatWebSocket.getInstance() != null);
    }

    @Test
    public void shareFromAnotherAppNeedsAWorkingLogin() throws Exception {
        TestHelper.register("alice");
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(addToGallery(0, 0)));
        ShareIntentActivity shareIntent = shareFromAnotherApp(Intent.ACTION_SEND, uris);
        // With no saved login, the share is refused and the screen finishes at once.
        TestHelper.assertToast(R.string.login_required);
        assertTrue(shareIntent.isFinishing());

        saveLogin("alice", "wrong");
        final ShareIntentActivity refused = shareFromAnotherApp(Intent.ACTION_SEND, uris);
        // The wrong password is found only after a login call, so finishing is polled for.
        TestHelper.waitFor(() -> refused.isFinishing());
        TestHelper.assertToast(R.string.login_failed_try_app);
        assertNull(shadowOf(refused).getNextStartedActivity());

        // not a photo: no login, no editor
        saveLogin("alice", "secret");
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        final ShareIntentActivity notAPhoto = Robolectric.buildActivity(ShareIntentActivity.class, text).setup().get();
        TestHelper.waitFor(notAPhoto::isFinishing);
        // A text share is refused as unreadable, even with a working saved login.
        TestHelper.assertToast(R.string.read_resource_fail);
        assertNull(shadowOf(notAPhoto).getNextStartedActivity());

        // Only send actions are accepted; a view intent with the same photo is refused the same
        // way.
        shareFromAnotherApp(Intent.ACTION_VIEW, uris);
        TestHelper.assertToast(R.string.read_resource_fail);
    }
}
