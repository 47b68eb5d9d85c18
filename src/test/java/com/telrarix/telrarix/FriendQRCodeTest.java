/*
 * Robolectric tests of adding friends by QR code and of the reload after the app has been away.
 * The add-friend tests reach their screen from the app's start and check the decoded content of
 * alice's own code, a scan of a frame built from bob's code, and a denied camera permission. The
 * wake-up test edits MyLifecycleHandler's static counters and time so that a pause and resume of
 * the tab screen counts as a return after more than two minutes, then checks that the home feed
 * and messages show data added meanwhile.
 */
package com.telrarix.telrarix;

import android.Manifest;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.widget.*;

import com.google.zxing.*;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telrarix.telrarix.Object.UserMessage;
import com.telrarix.telrarix.setting.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import static com.telrarix.telrarix.TestHelper.api;
import static com.telrarix.telrarix.TestHelper.assertToast;
import static com.telrarix.telrarix.TestHelper.back;
import static com.telrarix.telrarix.TestHelper.next;
import static com.telrarix.telrarix.TestHelper.post;
import static com.telrarix.telrarix.TestHelper.tab;
import static com.telrarix.telrarix.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendQRCodeTest {
    /**
     * Server ids of the two users registered before each test.
     */
    private int alice, bob;

    @Before
    public void setUp() throws Exception {
        // Resets first, so alice and bob are the only users when each test begins.
        TestHelper.reset();
        alice = TestHelper.register("alice");
        bob = TestHelper.register("bob");
    }

    @Test
    public void myQRCodeHoldsMyName() throws Exception {
        // The image's ARGB pixels are handed to ZXing as a luminance source, binarized with
        // HybridBinarizer and decoded, so the test checks the content of the code and not its
        // pixels.
        SettingAddFriendActivity addFriend = addFriend();
        addFriend.findViewById(R.id.add_friend_activity_qrcode_row).performClick();
        SettingMyQRCodeActivity mine = next(addFriend, SettingMyQRCodeActivity.class);
        Bitmap code = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.my_qrcode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
        assertEquals("alice", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    /**
     * The qualifiers fix the screen size and density, so the scanner's framing rectangle comes out
     * the same on every run. Camera 0 is registered with orientation 90 and the permission is
     * granted, so the scanner can open a rotated camera.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void scanFriendsCodeOpensProfileToFollow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        SettingAddFriendActivity addFriend = addFriend();
        addFriend.findViewById(R.id.add_friend_activity_scan_row).performClick();
        SettingScanQRCodeActivity scanner = next(addFriend, SettingScanQRCodeActivity.class);
        SurfaceView surface = (SurfaceView) scanner.findViewById(R.id.camera_surfaceview);
        // surfaceCreated is called by hand so that the scanner opens its camera on the surface.
        scanner.surfaceCreated(surface.getHolder());

        // the camera's preview frame (landscape, luminance first) with bob's code in the viewfinder
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview is landscape and the camera is rotated 90 degrees, so the portrait frame is
        // as wide as the preview is tall.
        int w = size.height, h = size.width;
        Rect area = scanner.getFramingRectInPreview(w, h);
        // A square code, the smaller side of the framing rectangle, is drawn from the rectangle's
        // top-left corner.
        int side = Math.min(area.width(), area.height());
        BitMatrix code = new QRCodeWriter().encode("bob", BarcodeFormat.QR_CODE, side, side);
        // The first w*h bytes are the luminance plane; the remaining w*h/2 bytes of chroma stay
        // zero.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A pixel is dark only inside the framing rectangle, within the code square and on
                // a set module; everything else is light.
                boolean dark = area.contains(x, y) && x - area.left < side && y - area.top < side
                        && code.get(x - area.left, y - area.top);
                // Rotates portrait (x, y) into the landscape buffer, whose rows are h long:
                // portrait (0, 0) lands at landscape row w-1, column 0, index (w-1)*h.
                frame[y + (w - 1 - x) * h] = (byte) (dark ? 0 : 255);
            }
        }
        // Hands the frame to the scanner's preview callback, as the camera would.
        shadowOf(camera).invokePreviewCallback(frame);
        ProfileViewActivity profile = next(scanner, ProfileViewActivity.class);
        // The decoded text reaches the profile screen as the "username" extra.
        assertEquals("bob", profile.getIntent().getStringExtra("username"));
        waitFor(() -> "@bob".equals(((TextView) profile.findViewById(R.id.profile_view_header_handle)).getText().toString()));
        profile.findViewById(R.id.profile_view_header_follow).performClick();
        waitFor(() -> api("get_following", "me", alice, "userid", alice).getJSONArray("users").length() == 1);
        profile.onBackPressed();
        back(scanner, profile);
        // After the profile closes, the scanner is finishing and is not returned to.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scanWithoutCameraPermission() throws Exception {
        SettingAddFriendActivity addFriend = addFriend();
        addFriend.findViewById(R.id.add_friend_activity_scan_row).performClick();
        SettingScanQRCodeActivity scanner = next(addFriend, SettingScanQRCodeActivity.class);
        scanner.onRequestPermissionsResult(2000, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertToast(R.string.camera_grant_permission);
    }

    /**
     * The test waits until both tabs have loaded, reading their private flags, before counting the
     * home grid, so "before" is a settled number. It then adds bob's photo and bob's follow of
     * alice on the server.
     */
    @Test
    public void wakeUpAfterTwoMinutesReloadsFeedAndMessages() throws Exception {
        api("follow_user", "me", alice, "fromuser", alice, "touser", bob);
        MainTabFragmentActivity tabs = TestHelper.startAs("alice");
        Fragment messages = tab(tabs, "tab_message");
        Fragment home = tab(tabs, "tab_home");
        waitFor(() -> !(boolean) ReflectionHelpers.getField(home, "loadingInProgress")
                && !(boolean) ReflectionHelpers.getField(messages, "refreshInProgress"));
        GridView grid = (GridView) home.getView().findViewById(R.id.home_post_grid_view);
        int before = grid.getAdapter().getCount();

        // while the app is away: bob posts a photo and follows alice
        post(bob, "", 1);
        api("follow_user", "me", bob, "fromuser", bob, "touser", alice);

        // with neither tab on screen, the tab screen (the only one in front) goes to the background for more
        // than two minutes
        tab(tabs, "tab_explore");
        ReflectionHelpers.setStaticField(MyLifecycleHandler.class, "resumed", 1);
        ReflectionHelpers.setStaticField(MyLifecycleHandler.class, "paused", 0);
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(tabs);
        // lastActiveTime is in seconds: now minus 121 is one second more than two minutes ago.
        ReflectionHelpers.setStaticField(MyLifecycleHandler.class, "lastActiveTime", System.currentTimeMillis() / 1000L - 121);
        instrumentation.callActivityOnResume(tabs);
        // The home tab is shown again and its grid is read anew rather than reusing the grid read
        // before.
        GridView shown = (GridView) tab(tabs, "tab_home").getView().findViewById(R.id.home_post_grid_view);
        waitFor(() -> shown.getAdapter().getCount() == before + 1);

        tab(tabs, "tab_message");
        messages.getView().findViewById(R.id.tab_message_comment).performClick();
        ListView table = (ListView) messages.getView().findViewById(R.id.tab_message_message_table);
        // The only message expected is bob's follow of alice, read after the comment button is
        // pressed.
        waitFor(() -> table.getAdapter().getCount() == 1 && ((UserMessage) table.getAdapter().getItem(0)).user.userid == bob);
    }

    // ---- helpers

    /** The add-friend screen, reached from the app's start: profile tab, settings, add friends. */
    private SettingAddFriendActivity addFriend() throws Exception {
        // Each call starts the app as alice, so every test using it begins on a fresh tab screen.
        MainTabFragmentActivity tabs = TestHelper.startAs("alice");
        tab(tabs, "tab_me").getView().findViewById(R.id.profile_view_header_setting).performClick();
        SettingActivity settings = next(tabs, SettingActivity.class);
        settings.findViewById(R.id.setting_add_contact_row).performClick();
        return next(settings, SettingAddFriendActivity.class);
    }
}
