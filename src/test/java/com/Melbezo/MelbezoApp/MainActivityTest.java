/*
 * Drives MainActivity under Robolectric and checks its behaviour through shadows of its WebView,
 * dialogs and activity. It covers which URL the activity loads at start and from links, how its
 * WebView client and chrome client react, how the options menu maps to server paths and badges,
 * and how the page's device bridge handles images, location, info, account type and token. Each
 * test starts a fresh activity with start(), reaches the bridge with device() and rebuilds the
 * menu with menu() so state changes show up. The dialog helpers read or press the most recently
 * shown AlertDialog, then drain the main looper so click handlers run.
 */
package com.Melbezo.MelbezoApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ShareActionProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Server origin the activity is expected to use; loaded URLs are compared against it, so it
     * has to match the activity's own server address.
     */
    private static final String SERVER = "https://online.harborlink.example";
    /**
     * The start page is the server with a device=android query; linkStartLoadsServerLinksOnly
     * shows the same parameter appended with & when a link already has a query.
     */
    private static final String START_URL = SERVER + "?device=android";

    /**
     * setup() takes the activity through create, start, resume and visible, so the WebView has
     * already been given its first URL when the test gets the activity.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Plain launch with an explicit component and no data, which the activity treats as a start at
     * START_URL.
     */
    private static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static ShadowWebView web(Activity activity) {
        // The shadow records loaded URLs, installed clients, bridge objects and back and reload
        // calls, which the assertions read.
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** Calls a method of the bridge object as a page's script does: only those marked for JavaScript. */
    private static Object device(Activity activity, String name, Object... args) throws Exception {
        // The bridge is the object the activity registered under the name "device" with
        // addJavascriptInterface.
        Object bridge = web(activity).getJavascriptInterface("device");
        // getMethods returns public methods only, inherited ones included. The first one with the
        // right name and the JavascriptInterface annotation is called, so overloads are not told
        // apart by argument types.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                // setAccessible lets the call go through even when the bridge's class itself is
                // not public, as with an anonymous or inner class.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        // A name with no annotated method fails the test, which also catches a bridge method that
        // has lost its annotation.
        throw new NoSuchMethodException(name);
    }

    private static Menu menu(MainActivity activity) {
        // A fresh MenuBuilder on each call makes onCreateOptionsMenu run again, so visibility and
        // titles reflect the activity's state now rather than at start.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String latestDialogMessage() {
        // With no dialog shown, getLatestDialog gives null and the next call fails the test with a
        // NullPointerException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // android.R.id.message is the TextView that AlertDialog uses for its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Clicking posts the button's handler to the main looper; idling runs it before the test
        // checks the effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Minimal main-frame GET request. The tests vary only its URL, so error handling can be
     * checked for the start page against any other page.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A DNS lookup failure, as a device without network produces; the code and the description are
     * the only parts this error supplies.
     */
    private static WebResourceError hostLookupError() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    // Screen and menu

    @Test
    public void startLoadsServerStartUrl() {
        assertEquals(START_URL, web(start()).getLastLoadedUrl());
    }

    @Test
    public void linkStartLoadsServerLinksOnly() {
        String link = SERVER + "/events?id=7";
        // A link on the server keeps its own query and gets the device parameter appended:
        // /events?id=7 becomes /events?id=7&device=android.
        assertEquals(link + "&device=android", web(start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))).getLastLoadedUrl());
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/events?id=7"));
        // A VIEW link to any other host is ignored, and the activity falls back to the plain start
        // page.
        assertEquals(START_URL, web(start(other)).getLastLoadedUrl());
    }

    @Test
    public void linksToOtherSitesOpenInBrowser() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = web(activity).getWebViewClient();
        // false means the WebView loads the server URL itself; true means the client took the URL
        // over.
        assertFalse(client.shouldOverrideUrlLoading(webView, SERVER + "/buddies"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/regatta"));
        // The taken-over URL leaves the app as an ACTION_VIEW intent carrying the same URL, which
        // the system hands to a browser.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example/regatta", opened.getDataString());
    }

    @Test
    public void overlayShowsWhilePageLoads() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        View overlay = activity.findViewById(R.id.progressBarHolder);
        // The client callbacks are called by hand because the shadow WebView loads nothing and
        // never fires them itself.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, START_URL, null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, START_URL);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void startPageErrorOffersRetryOtherErrorsNothing() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, request(SERVER + "/home"), hostLookupError());
        // An error on a page other than the start page shows no dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Loading about:blank first makes the retry visible: after the neutral button is pressed,
        // the last loaded URL has to be START_URL again.
        webView.loadUrl("about:blank");
        client.onReceivedError(webView, request(START_URL), hostLookupError());
        assertTrue(latestDialogMessage().startsWith("There was an error connecting"));
        clickLatestDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageAlertShowsMessageAndConfirms() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        // A one-element array lets the lambda record the result, since a lambda can capture only
        // effectively final locals.
        boolean[] confirmed = {false};
        // The JsResult receiver is called when the dialog confirms or cancels, and getResult is
        // true only after a confirm.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // Returning true tells the WebView that the app shows the alert itself, so the page waits
        // for the result.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, START_URL, "Trip saved", result));
        assertEquals("Trip saved", latestDialogMessage());
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
    }

    @Test
    public void menuItemsLoadServerPaths() {
        MainActivity activity = start();
        Menu menu = menu(activity);
        // Pairs of menu item id and expected path; the toolbar action items for messages and my
        // sailing lead to the same paths as their menu entries.
        Object[][] paths = {{R.id.menu_home, "/home"}, {R.id.menu_buddies, "/buddies"},
                {R.id.menu_create_trip, "/event_edit/new"}, {R.id.menu_messages, "/messages"},
                {R.id.menu_messages_action, "/messages"}, {R.id.menu_my_sailing, "/events"},
                {R.id.menu_my_sailing_action, "/events"}, {R.id.menu_profile, "/profile_edit"},
                {R.id.menu_settings, "/settings"}, {R.id.menu_log_out, "/logout"}, {R.id.menu_admin, "/admin"}};
        for (Object[] path : paths) {
            // Each selection loads SERVER plus the path, with no device parameter.
            activity.onOptionsItemSelected(menu.findItem((Integer) path[0]));
            assertEquals(SERVER + path[1], web(activity).getLastLoadedUrl());
        }
    }

    @Test
    public void adminItemShowsOnlyWhilePageAsks() throws Exception {
        MainActivity activity = start();
        // The admin entry starts hidden and follows the last value the page passed to
        // showAdminMenuItem; the menu is rebuilt after each call to observe it.
        assertFalse(menu(activity).findItem(R.id.menu_admin).isVisible());
        device(activity, "showAdminMenuItem", true);
        assertTrue(menu(activity).findItem(R.id.menu_admin).isVisible());
        device(activity, "showAdminMenuItem", false);
        assertFalse(menu(activity).findItem(R.id.menu_admin).isVisible());
    }

    @Test
    public void badgesShowCountsAndHideAtZero() throws Exception {
        MainActivity activity = start();
        device(activity, "setMessagesBadge", 3);
        device(activity, "setMySailingBadge", 12);
        Menu menu = menu(activity);
        MenuItem messagesAction = menu.findItem(R.id.menu_messages_action);
        assertTrue(messagesAction.isVisible());
        // The toolbar action's custom view shows the count as text in its menu_badge TextView.
        assertEquals("3", ((TextView) messagesAction.getActionView().findViewById(R.id.menu_badge)).getText().toString());
        assertTrue(menu.findItem(R.id.menu_my_sailing_action).isVisible());
        Spanned messages = (Spanned) menu.findItem(R.id.menu_messages).getTitle();
        // The title gets two spaces, then the count padded by one space on each side: "Messages"
        // with 3 becomes "Messages  3 ".
        assertEquals("Messages  3 ", messages.toString());
        BackgroundColorSpan highlight = messages.getSpans(0, messages.length(), BackgroundColorSpan.class)[0];
        // The background span covers only the padded count " 3 ", so the count is shaded and the
        // label is not.
        assertEquals(" 3 ", messages.subSequence(messages.getSpanStart(highlight), messages.getSpanEnd(highlight)).toString());
        assertEquals("My Sailing  12 ", menu.findItem(R.id.menu_my_sailing).getTitle().toString());

        // A count of zero hides both action items and restores the plain titles with no count
        // text.
        device(activity, "setMessagesBadge", 0);
        device(activity, "setMySailingBadge", 0);
        menu = menu(activity);
        assertFalse(menu.findItem(R.id.menu_messages_action).isVisible());
        assertFalse(menu.findItem(R.id.menu_my_sailing_action).isVisible());
        assertEquals("Messages", menu.findItem(R.id.menu_messages).getTitle().toString());
        assertEquals("My Sailing", menu.findItem(R.id.menu_my_sailing).getTitle().toString());
    }

    @Test
    public void shareItemHoldsShareText() throws Exception {
        MainActivity activity = start();
        menu(activity);
        // The provider keeps its intent in appcompat's package-private ActivityChooserModel.
        Method get = Class.forName("androidx.appcompat.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        // getMethod finds the public method, but setAccessible is still needed because the
        // declaring class is package-private.
        get.setAccessible(true);
        Object model = get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(model);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("With the HARBORLINK App"));
    }

    @Test
    public void backGoesBackInWebViewThenLeaves() {
        MainActivity activity = start();
        // setCanGoBack changes only what the shadow reports; the activity decides from canGoBack
        // whether to go back or to finish.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // The page's device bridge

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageUploadHandsPickedImageToPage() throws Exception {
        // Granting read access first skips the permission prompt, so getImage goes straight to the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        device(activity, "getImage");
        // The picker is started for a result; receiveResult below feeds answers back through
        // onActivityResult for this same request.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A cancelled pick loads nothing, so the last URL stays the start page.
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(START_URL, web(activity).getLastLoadedUrl());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 3 PNG gives known dimensions to check after the round trip through Base64.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // The shadow content resolver hands out this stream when the activity opens the picked
        // URI.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        String url = web(activity).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:setUploadData('"));
        assertFalse(url.contains("\n")); // a line break would end the script's string
        // 26 is the length of the prefix javascript:setUploadData(' and the last two characters
        // are the closing quote and parenthesis, so what lies between is the Base64 image.
        byte[] sent = Base64.decode(url.substring(26, url.length() - 2), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // Decoding back to the same 4 by 3 size shows the page received the picked image in full.
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
    }

    @Test
    public void imageUploadAsksStoragePermission() throws Exception {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        device(activity, "getImage");
        // Without the grant, getImage asks for storage access first, and the prompt is recorded as
        // an activity started for a result with request code 100.
        assertEquals(100, shadow.getNextStartedActivityForResult().requestCode); // the system's permission prompt
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // A granted answer opens the picker at once; a denied one starts nothing and explains why
        // in a dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadow.getNextStartedActivityForResult().intent.getAction());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals("Permission not granted. Unable to select an image.", latestDialogMessage());
    }

    @Test
    public void geolocationFollowsPermission() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        // The flag starts as true, so the assertion below proves the prompt was actively denied
        // rather than never answered.
        boolean[] allowed = {true};
        GeolocationPermissions.Callback prompt = (origin, allow, retain) -> allowed[0] = allow;
        // The bridge answers with the strings "0" or "1", not with booleans.
        assertEquals("0", device(activity, "isGeolocationEnabled"));
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(SERVER, prompt);
        assertFalse(allowed[0]);

        // The argument names a page function, which the activity calls with 0 or 1 once the
        // permission request is answered.
        device(activity, "requestGeolocationPermission", "locationAnswer");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The answer reaches the page through work posted to the main looper, so time has to
        // advance before the evaluated script is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("locationAnswer(0)", shadowOf(webView).getLastEvaluatedJavascript());

        // The permission is granted in the application as well as in the callback result, since
        // isGeolocationEnabled and the prompt answer are checked afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("locationAnswer(1)", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("1", device(activity, "isGeolocationEnabled"));
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(SERVER, prompt);
        assertTrue(allowed[0]);
    }

    @Test
    public void infoReportsAppVersionAndBuild() throws Exception {
        // info returns a JSON string whose values are all strings, so version code 1 appears as
        // "1".
        JSONObject info = new JSONObject((String) device(start(), "info"));
        assertEquals("1.0", info.getString("appVersionName"));
        assertEquals("1", info.getString("appVersionCode"));
        assertEquals(Build.MANUFACTURER, info.getString("buildManufacturer"));
        assertEquals(Build.MODEL, info.getString("buildModel"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.getString("buildVersionSdk"));
        assertEquals(Build.VERSION.RELEASE, info.getString("buildVersionRelease"));
    }

    @Test
    public void accountTypeReachesPage() throws Exception {
        MainActivity activity = start();
        device(activity, "setAccountType", MainActivity.ACCOUNT_TYPE_NO_ADS);
        device(activity, "setAccountType", "Member");
        // The activity's own setAccountType hands the type to the page as
        // javascript:setAccountType('No Ads'), which becomes the last URL loaded.
        activity.setAccountType(MainActivity.ACCOUNT_TYPE_NO_ADS);
        assertEquals("javascript:setAccountType('No Ads')", web(activity).getLastLoadedUrl());
    }

    @Test
    public void tokenForPageIsStoredToken() throws Exception {
        MainActivity activity = start();
        // With no stored token the bridge returns an empty string, not null.
        assertEquals("", device(activity, "getToken"));
        // The token is read from the "MyPreferences" file under the GCM_TOKEN key on each call, so
        // a value stored after start is seen.
        activity.getSharedPreferences("MyPreferences", 0).edit().putString(QuickstartPreferences.GCM_TOKEN, "token-1").apply();
        assertEquals("token-1", device(activity, "getToken"));
    }
}
