/*
 * Exercises the account flows end to end under Robolectric: starting with saved credentials,
 * logging in, registering through the username check and welcome pages, resetting a password by
 * mailed passcode, logging out and deleting the account. TestHelper.reset() runs before every
 * test. The tests create users with TestHelper.register or startAs, fill views and call activity
 * handlers directly, and follow each started screen with next. Results are checked through toasts,
 * SharedPreferences under Globals.PreferenceName, Globals.USER and the ChatWebSocket instance.
 * Steps that need a server reply go through waitFor, while local checks are asserted at once.
 */
package com.telrarix.telrarix;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.telrarix.telrarix.register.PWStepOneActivity;
import com.telrarix.telrarix.register.PWStepThreeActivity;
import com.telrarix.telrarix.register.PWStepTwoActivity;
import com.telrarix.telrarix.register.RegisterActivity;
import com.telrarix.telrarix.register.RegisterUsernameValidateActivity;
import com.telrarix.telrarix.register.WelcomeActivity;
import com.telrarix.telrarix.setting.AboutActivity;
import com.telrarix.telrarix.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static com.telrarix.telrarix.TestHelper.next;
import static com.telrarix.telrarix.TestHelper.sha1;
import static com.telrarix.telrarix.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, log in, register, reset a password, log out, delete the account on this device. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        TestHelper.reset();
    }

    private static SharedPreferences prefs() {
        // Opens the same preferences file the app reads, with mode 0 (MODE_PRIVATE), so tests can
        // seed and inspect the saved login state.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Globals.PreferenceName, 0);
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static boolean toastIs(int id) {
        // Only the most recent toast is compared, so each check must directly follow the action
        // that shows it; with no toast the comparison is false.
        return RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    private static MainActivity main() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test reads them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static LoginActivity openLogin() throws Exception {
        MainActivity main = main();
        main.doLogin(null);
        return next(main, LoginActivity.class);
    }

    private static SettingActivity openSettings(MainTabFragmentActivity tabs) throws Exception {
        // The settings entry is in the header of the fragment behind the "tab_me" tab.
        TestHelper.tab(tabs, "tab_me").getView().findViewById(R.id.profile_view_header_setting).performClick();
        return next(tabs, SettingActivity.class);
    }

    /**
     * Taps the link on the given word. Robolectric's text layout has no glyph widths, so the tap at
     * the left edge goes to the link's own text, with the span the screen gave it.
     */
    private static void tap(TextView view, String word) {
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(word);
        // getSpans(at, at, ...) returns the links covering the word's first character; a word
        // outside any link leaves the array empty, and [0] then throws.
        URLSpan link = text.getSpans(at, at, URLSpan.class)[0];
        // Only the link's own range is copied, so offset 0 of the tapped text lies inside the
        // link.
        Spannable linkText = new SpannableString(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)));
        // An ACTION_UP at x 0, y 0 is what the movement method acts on to fire the link.
        view.getMovementMethod().onTouchEvent(view, linkText, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void wrongSavedPasswordShowsLoginScreen() throws Exception {
        TestHelper.register("carol");
        // The saved state claims carol is logged in with the hash of "other"; the test expects
        // MainActivity to stay on its own screen.
        prefs().edit().putBoolean("authenticated", true).putString("username", "carol")
                .putString("password", sha1("other")).commit();
        final MainActivity main = main();
        waitFor(() -> main.findViewById(R.id.image_grid) != null);
        // No started activity means these saved credentials did not move the app on to the tabs.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loginOpensTabsAndStartsSocket() throws Exception {
        int id = TestHelper.register("bob");
        LoginActivity login = openLogin();
        // The padded, capitalised name must still resolve to bob's account, which the userid
        // assertion checks.
        type(login, R.id.login_username, " Bob ");
        type(login, R.id.login_password, "secret");
        login.doLogin(null);
        next(login, MainTabFragmentActivity.class);
        assertEquals(id, Globals.USER.userid);
        assertTrue(prefs().getBoolean("authenticated", false));
        // The stored password is the SHA-1 hash from sha1, not the typed text.
        assertEquals(sha1("secret"), prefs().getString("password", ""));
        waitFor(() -> ChatWebSocket.getInstance() != null);
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        TestHelper.register("bob");
        LoginActivity login = openLogin();
        // Empty fields are checked locally, username first and then password, so each toast is
        // asserted without waiting.
        login.doLogin(null);
        assertTrue(toastIs(R.string.username_invalid));
        type(login, R.id.login_username, "bob");
        login.doLogin(null);
        assertTrue(toastIs(R.string.error_invalid_password));
        type(login, R.id.login_password, "wrong");
        login.doLogin(null);
        // A wrong password needs a server reply, so its toast is awaited; after it, nothing is
        // saved as authenticated and no screen opens.
        waitFor(() -> toastIs(R.string.login_failed_try_app));
        assertFalse(prefs().getBoolean("authenticated", false));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerThroughWelcomeToTabs() throws Exception {
        MainActivity main = main();
        main.doRegister(null);
        RegisterUsernameValidateActivity check = next(main, RegisterUsernameValidateActivity.class);
        type(check, R.id.register_username_validate_edittext, "New Dave");
        check.findViewById(R.id.register_username_validate_next_step).performClick();
        RegisterActivity register = next(check, RegisterActivity.class);
        // "New Dave" arrives on the next screen as "newdave", with the space removed and the
        // letters lowercased.
        assertEquals("newdave", ((TextView) register.findViewById(R.id.register_username)).getText().toString());

        TextView terms = (TextView) register.findViewById(R.id.register_terms);
        // Tapping "Terms" must open WebViewActivity titled with the terms string and loading a
        // page that ends in tmc.html.
        tap(terms, "Terms");
        WebViewActivity web = next(register, WebViewActivity.class);
        assertEquals(web.getString(R.string.terms_and_conditions),
                ((TextView) web.findViewById(R.id.web_view_title)).getText().toString());
        assertTrue(shadowOf((WebView) web.findViewById(R.id.web_view_webview)).getLastLoadedUrl().endsWith("tmc.html"));
        tap(terms, "Privacy");
        // The Privacy link is checked through its started Intent and "url" extra instead of by
        // building another activity.
        Intent privacy = shadowOf(register).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertTrue(privacy.getStringExtra("url").endsWith("privacy.html"));

        type(register, R.id.register_displayname, "Dave");
        type(register, R.id.register_email, "dave@mail.example");
        type(register, R.id.register_password, "pass1");
        register.register(null);
        WelcomeActivity welcome = next(register, WelcomeActivity.class);
        ((ViewPager) welcome.findViewById(R.id.welcome_photo_grid)).setCurrentItem(2, false);
        // idle() runs the main-looper work queued by the page change, so welcome_next has its
        // final visibility before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        View start = welcome.findViewById(R.id.welcome_next);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        next(welcome, MainTabFragmentActivity.class);
        assertEquals("Dave", Globals.USER.displayName);
        assertEquals("dave@mail.example", Globals.USERATTR.email);
        // Calls the API's login command with the new username and the SHA-1 of the password chosen
        // above.
        TestHelper.api("login", "username", "newdave", "password", sha1("pass1"));
    }

    @Test
    public void usernameCheckRefusesShortAndTakenNames() throws Exception {
        TestHelper.register("hal");
        MainActivity main = main();
        main.doRegister(null);
        RegisterUsernameValidateActivity check = next(main, RegisterUsernameValidateActivity.class);
        View nextStep = check.findViewById(R.id.register_username_validate_next_step);
        // With the field empty, Next starts out disabled.
        assertFalse(nextStep.isEnabled());
        // three characters enable Next, but without the space two are left
        type(check, R.id.register_username_validate_edittext, "h a");
        assertTrue(nextStep.isEnabled());
        nextStep.performClick();
        assertTrue(toastIs(R.string.username_invalid));
        // "HAL" differs from the taken "hal" only in case, yet the server reply must still be
        // username_used.
        type(check, R.id.register_username_validate_edittext, "HAL");
        nextStep.performClick();
        waitFor(() -> toastIs(R.string.username_used));
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    @Test
    public void resetPasswordInThreeStepsAndLogIn() throws Exception {
        TestHelper.register("erin");
        LoginActivity login = openLogin();
        login.forgotPassword(null);
        PWStepOneActivity one = next(login, PWStepOneActivity.class);
        // A malformed address is refused locally with an immediate toast; an unknown address is
        // refused by the server, so that toast is awaited.
        type(one, R.id.pwreset_stepone_email, "erin.mail.example");
        one.nextStep(null);
        assertTrue(toastIs(R.string.email_invalid_error));
        type(one, R.id.pwreset_stepone_email, "nobody@mail.example");
        one.nextStep(null);
        waitFor(() -> toastIs(R.string.email_not_exist));
        type(one, R.id.pwreset_stepone_email, "erin@mail.example");
        one.nextStep(null);

        PWStepTwoActivity two = next(one, PWStepTwoActivity.class);
        // The newest mailbox entry is the reset mail; it starts with the recipient and ends with
        // the six-character passcode typed below.
        String mail = StandInServer.mailbox.get(StandInServer.mailbox.size() - 1);
        assertTrue(mail.startsWith("to erin@mail.example"));
        // "abcdef" has six characters but is not the mailed code, so the server refuses it.
        type(two, R.id.pwreset_steptwo_passcode, "abcdef");
        two.nextStep(null);
        waitFor(() -> toastIs(R.string.invalid_passcode));
        type(two, R.id.pwreset_steptwo_passcode, mail.substring(mail.length() - 6));
        two.nextStep(null);

        PWStepThreeActivity three = next(two, PWStepThreeActivity.class);
        // "abc" is refused locally before any request is sent, while "newpass" is accepted and
        // leads into the tabs as erin.
        type(three, R.id.pwreset_stepthree_password, "abc");
        three.resetPassword(null);
        assertTrue(toastIs(R.string.error_invalid_password));
        type(three, R.id.pwreset_stepthree_password, "newpass");
        three.resetPassword(null);
        next(three, MainTabFragmentActivity.class);
        assertEquals("erin", Globals.USER.username);
        assertEquals(sha1("newpass"), prefs().getString("password", ""));
    }

    @Test
    public void logoutClearsLoginAndSocket() throws Exception {
        TestHelper.register("fay");
        SettingActivity settings = openSettings(TestHelper.startAs("fay"));
        settings.findViewById(R.id.setting_logout_row).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // the login screen starts a new task, so Back cannot return to the tabs
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The default true keeps waiting while the "authenticated" key is missing; the wait ends
        // only when both the socket and the flag are cleared.
        waitFor(() -> ChatWebSocket.getInstance() == null && !prefs().getBoolean("authenticated", true));
        // MainActivity rebuilt from the logout intent must show its own grid and start nothing
        // else.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertNotNull(main.findViewById(R.id.image_grid));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void deleteAccountClearsLoginAndSocket() throws Exception {
        TestHelper.register("gus");
        SettingActivity settings = openSettings(TestHelper.startAs("gus"));
        settings.findViewById(R.id.setting_about_row).performClick();
        AboutActivity about = next(settings, AboutActivity.class);
        about.findViewById(R.id.about_activity_delete_account_row).performClick();
        // Confirms the delete dialog; MainActivity must then follow About.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivity main = next(about, MainActivity.class);
        waitFor(() -> ChatWebSocket.getInstance() == null);
        assertFalse(prefs().getBoolean("authenticated", true));
        // The default "x" tells an absent key apart from the emptied username that the test
        // expects.
        assertEquals("", prefs().getString("username", "x"));
        assertNotNull(main.findViewById(R.id.image_grid));
    }
}
