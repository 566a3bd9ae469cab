/*
 * Hosts the HARBORLINK site in a full-screen WebView and links it to the device. onCreate picks
 * the start URL, which is either a matching deep link or the default page, then sets up the
 * WebView and exposes a JavaScript bridge named device. Clients are installed that show a progress
 * overlay, keep server pages in the app and show page alerts natively. The page updates menu flags
 * and badge counts through the bridge, and invalidateOptionsMenu then rebuilds the menu with them.
 * Image and location requests pass through permission and activity results, which report back by
 * calling page JavaScript.
 */
package com.Melbezo.MelbezoApp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private final Context mContext = this;
    private final MainActivity mMainActivity = this;
    /**
     * Written from the JavaScript bridge and read only in onCreateOptionsMenu, so each change
     * takes effect when the menu is rebuilt.
     */
    private Boolean mShowAdminMenu = false;
    /**
     * Badge counts pushed by the page; zero hides both the action-bar badge and the count in the
     * overflow title.
     */
    private int mMessagesBadgeCount = 0;
    private int mMySailingBadgeCount = 0;
    /**
     * Name of the page function that receives the location permission result;
     * requestGeolocationPermission replaces it and onRequestPermissionsResult calls it with 1 or
     * 0.
     */
    private String mGeoLocationCallbackFunctionName = "geolocationPermissionEnabled";

    /**
     * Points at the most recently created activity, assigned at the start of onCreate.
     */
    public static MainActivity instance;

    public static final String ACCOUNT_TYPE_NO_ADS = "No Ads";
    private static final String TEST_ADMOB_APP_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String LIVE_ADMOB_APP_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Registered for REGISTRATION_COMPLETE broadcasts; its onReceive only logs.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Guards against registering the receiver twice, since both onCreate and onResume call
     * registerReceiver; onPause resets it.
     */
    private boolean isReceiverRegistered;

    private ShareActionProvider mShareActionProvider;

    /**
     * Overlay with the spinner, shown while a page loads; the reload receiver also reads its
     * visibility to skip reloads during a load.
     */
    private FrameLayout mProgressBarHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so the static reference is available as soon as the activity starts.
        instance = this;

        // Installs a VM policy built with no detections enabled, so any stricter VM policy set
        // before is replaced.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Logger.addLogAdapter(new AndroidLogAdapter());
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);
        mProgressBarHolder = findViewById(R.id.progressBarHolder);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        // Tints the indeterminate spinner an opaque dark red (ARGB 0xFFCC0000), drawn on top of
        // the drawable's own pixels.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCC0000, PorterDuff.Mode.SRC_ATOP);

        WebView webview = findViewById(R.id.webView);

        String url = "https://online.harborlink.example";
        url += "?device=android"; // NOTE: Special code to signal mobile environment.

        Uri data = getIntent().getData();
        if (data != null && data.isHierarchical() && isServerUrl(data)) {
            String dataString = getIntent().getDataString();
            url = dataString.equals("") ? "?device=android" : dataString + "&device=android";
        }
        // Kept final so the error handler can capture it and reload the same start page on retry.
        final String startUrl = url;

        webview.setWebViewClient(new WebViewClient());

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Every load goes to the network instead of reading from the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);

        // Geolocation permission data for the WebView is kept in the app's private "database"
        // directory.
        String databasePath = getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(databasePath);

        // Bridge object exposed to the page as window.device at registration below. Only methods
        // marked @JavascriptInterface can be called from script, and those calls run on a WebView
        // background thread, not the UI thread.
        class JsObject {
            @JavascriptInterface
            public String getToken() {
                // Reads the same "MyPreferences" file that RegistrationIntentService writes, and
                // returns "" until a token has been stored there.
                Context ctx = getApplicationContext();
                SharedPreferences sharedPreferences = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                return sharedPreferences.getString(QuickstartPreferences.GCM_TOKEN, "");
            }

            @JavascriptInterface
            public void showAdminMenuItem(boolean showAdminMenu) {
                mShowAdminMenu = showAdminMenu;
                // Makes Android call onCreateOptionsMenu again, which applies the new flag to the
                // admin item.
                invalidateOptionsMenu();
            }

            @JavascriptInterface
            public void setMessagesBadge(int messagesCount) {
                // Any non-zero count shows a red badge when the menu is rebuilt, and zero hides
                // it.
                mMessagesBadgeCount = messagesCount;
                invalidateOptionsMenu();
            }

            @JavascriptInterface
            public void setMySailingBadge(int messagesCount) {
                mMySailingBadgeCount = messagesCount;
                invalidateOptionsMenu();
            }

            @JavascriptInterface
            public void setAccountType(String accountType) {
                if (accountType.equals(ACCOUNT_TYPE_NO_ADS)) {
                    // The banner is changed on the UI thread because bridge calls arrive on a
                    // background thread.
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            removeBannerAd();
                        }
                    });
                } else {
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            removeBannerAd();
                        }
                    });
                }
            }

            @JavascriptInterface
            public void doNoAdsPurchase() {
                Log.d(TAG, "doNoAdsPurchase");
            }

            @JavascriptInterface
            public void getImage() {
                // On API 16 and later the picker opens at once if storage read permission is held;
                // otherwise the permission is requested and onRequestPermissionsResult opens the
                // picker after a grant. Below API 16 nothing happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Check Permission.
                    int result = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        selectPicture();
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_GET_IMAGE);
                    }
                }
            }

            @JavascriptInterface
            public void requestGeolocationPermission(String callbackFunctionName) {
                // The callback name is stored because the permission result comes back later in
                // onRequestPermissionsResult, not as this call's return value.
                mGeoLocationCallbackFunctionName = callbackFunctionName;
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
            }

            @JavascriptInterface
            public String isGeolocationEnabled() {
                // Returned as the string "1" or "0" rather than a boolean.
                boolean isGeolocationEnabled = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                return isGeolocationEnabled ? "1" : "0";
            }

            @JavascriptInterface
            public String info() {
                // Returns a JSON string with the app version name and code plus manufacturer,
                // model, SDK level and release. If the package lookup fails, the two version keys
                // are left out, and the other keys are still added.
                JSONObject json = new JSONObject();

                try
                {
                    String appVersionName = "";
                    String appVersionCode = "";

                    PackageInfo pInfo = null;
                    try
                    {
                        pInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
                        appVersionName = pInfo.versionName;
                        appVersionCode = String.valueOf(pInfo.versionCode);
                        json.put("appVersionName", appVersionName);
                        json.put("appVersionCode", appVersionCode);
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {

                    }

                    json.put("buildManufacturer", Build.MANUFACTURER);
                    json.put("buildModel", Build.MODEL);
                    json.put("buildVersionSdk", String.valueOf(Build.VERSION.SDK_INT));
                    json.put("buildVersionRelease", Build.VERSION.RELEASE);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                return json.toString();
            }
        }

        // The page reaches the bridge methods as device.getToken(), device.info() and so on.
        webview.addJavascriptInterface(new JsObject(), "device");

        webview.loadData("", "text/html", null);
        webview.loadUrl(url);

        // Replaces the plain client set earlier, so from here on page events go to these
        // overrides.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Fades the overlay in over 200 ms when a load begins.
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(200);
                mProgressBarHolder.setAnimation(anim);
                mProgressBarHolder.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                // Fades the overlay out over 200 ms and removes it from layout once the page
                // finishes.
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(200);
                mProgressBarHolder.setAnimation(anim);
                mProgressBarHolder.setVisibility(View.GONE);
            }

            // Pages of other sites open in the browser, away from the device bridge.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load server pages itself. Any other link is
                // handed to an ACTION_VIEW intent, and returning true stops the WebView from
                // loading it.
                if (isServerUrl(Uri.parse(url))) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            // When the start page fails to load, offer to retry it.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a failure of the exact start URL shows the dialog; failures of other pages
                // or resources are ignored. OK reloads the start URL and closes the dialog.
                if (failingUrl.equals(startUrl)) {
                    showAlert("Alert", "There was an error connecting to the HARBORLINK server. Check your internet connection and select OK to try again.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webview.loadUrl(startUrl);
                            dialog.dismiss();
                        }
                    });
                }
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The newer callback is forwarded to the older one, so devices on either API level
                // share the same retry logic.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows the page's alert() as a native dialog with no cancel option. confirm()
                // must be called to release the waiting script, and returning true tells the
                // WebView the alert has been handled.
                new AlertDialog.Builder(mContext)
                        .setTitle("Alert")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location is granted to the page's origin only if the app already holds fine
                // location permission, and the false third argument keeps the decision from being
                // remembered.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    callback.invoke(origin, false, false);
                }
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        Context ctx = getApplicationContext();
        // Firebase is initialised before the instance ID request below.
        FirebaseApp.initializeApp(ctx);

        final SharedPreferences sharedPreferences = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // An empty cached token means registration has not completed yet, so only then is a token
        // fetched.
        String token = sharedPreferences.getString(QuickstartPreferences.GCM_TOKEN, "");

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Logger.d("mRegistrationBroadcastReceiver::onReceive");
            }
        };
        if (token.isEmpty()) {
            registerReceiver();

            // On success the token is handed to RegistrationIntentService, which stores it under
            // GCM_TOKEN and broadcasts REGISTRATION_COMPLETE. On failure only a warning is logged,
            // so the next launch tries again.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "getInstanceId failed", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();

                            // Log
                            String msg = "Firebase Registration Token received";
                            Log.d(TAG, msg);

                            Intent intent = new Intent(mContext, RegistrationIntentService.class);
                            intent.putExtra("token", token);
                            RegistrationIntentService.enqueueWork(mContext, intent);
                        }
                    });
        }

        // Listens for the "reload-view" broadcast sent after a push notification; it is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("reload-view"));
    }

    /**
     * Calls the page's setAccountType function with the type inside a single-quoted JavaScript
     * string, and also removes the banner when the type is the no-ads account.
     */
    public void setAccountType(String accountType) {
        WebView webview = findViewById(R.id.webView);
        String script = "setAccountType('" + accountType + "')";
        webview.loadUrl("javascript:" + script);

        if (accountType.equals(ACCOUNT_TYPE_NO_ADS)) {
            removeBannerAd();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        MenuItem adminMenuItem = menu.findItem(R.id.menu_admin);
        // The admin entry stays hidden until the page enables it through showAdminMenuItem.
        adminMenuItem.setVisible(mShowAdminMenu);

        MenuItem messagesMenuItem = menu.findItem(R.id.menu_messages_action);
        if (mMessagesBadgeCount == 0) {
            ActionItemBadge.hide(messagesMenuItem);
        } else {
            ActionItemBadge.update(MainActivity.this, messagesMenuItem, ContextCompat.getDrawable(this, R.drawable.icon_messages_small), ActionItemBadge.BadgeStyles.RED, mMessagesBadgeCount);
        }

        MenuItem mySailingMenuItem = menu.findItem(R.id.menu_my_sailing_action);
        if (mMySailingBadgeCount == 0) {
            ActionItemBadge.hide(mySailingMenuItem);
        } else {
            ActionItemBadge.update(MainActivity.this, mySailingMenuItem, ContextCompat.getDrawable(this, R.drawable.icon_mysailing_small), ActionItemBadge.BadgeStyles.RED, mMySailingBadgeCount);
        }

        MenuItem messages = menu.findItem(R.id.menu_messages);
        if (mMessagesBadgeCount == 0) {
            messages.setTitle("Messages");
        } else {
            // The label has 10 characters, so index 9 is its second space. With a count of 3 the
            // title is "Messages  3 " (length 12), and the red span 9..12 covers " 3 ".
            String label = "Messages  ";
            String badge = label + mMessagesBadgeCount + " ";
            SpannableStringBuilder sb = new SpannableStringBuilder(badge);
            // Highlight from the second space so the count is padded on both sides.
            sb.setSpan(new BackgroundColorSpan(Color.RED), 9, badge.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messages.setTitle(sb);
        }

        MenuItem mySailing = menu.findItem(R.id.menu_my_sailing);
        if (mMySailingBadgeCount == 0) {
            mySailing.setTitle("My Sailing");
        } else {
            String label = "My Sailing  ";
            String badge = label + mMySailingBadgeCount + " ";
            SpannableStringBuilder sb = new SpannableStringBuilder(badge);
            // "My Sailing  " has 12 characters, so index 11 is its second space. With a count of
            // 12 the title is "My Sailing  12 " (length 15), and the span 11..15 covers " 12 ".
            sb.setSpan(new BackgroundColorSpan(Color.RED), 11, badge.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mySailing.setTitle(sb);
        }

        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        // The provider can be null, so setShareIntent checks it before use.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        Intent shareIntent = createShareIntent();
        setShareIntent(shareIntent);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        WebView webview = findViewById(R.id.webView);
        // Each item loads a fixed server path into the WebView, and the overflow and action-bar
        // versions of messages and sailing go to the same page. Unknown ids load nothing and fall
        // through to the default handling.
        switch (id) {
            case R.id.menu_admin:
                webview.loadUrl("https://online.harborlink.example" + "/admin");
                break;
            case R.id.menu_buddies:
                webview.loadUrl("https://online.harborlink.example" + "/buddies");
                break;
            case R.id.menu_create_trip:
                webview.loadUrl("https://online.harborlink.example" + "/event_edit/new");
                break;
            case R.id.menu_home:
                webview.loadUrl("https://online.harborlink.example" + "/home");
                break;
            case R.id.menu_log_out:
                webview.loadUrl("https://online.harborlink.example" + "/logout");
                break;
            case R.id.menu_messages:
            case R.id.menu_messages_action:
                webview.loadUrl("https://online.harborlink.example" + "/messages");
                break;
            case R.id.menu_my_sailing:
            case R.id.menu_my_sailing_action:
                webview.loadUrl("https://online.harborlink.example" + "/events");
                break;
            case R.id.menu_profile:
                webview.loadUrl("https://online.harborlink.example" + "/profile_edit");
                break;
            case R.id.menu_settings:
                webview.loadUrl("https://online.harborlink.example" + "/settings");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private static boolean isServerUrl(Uri uri) {
        Uri server = Uri.parse("https://online.harborlink.example");
        String scheme = uri.getScheme();
        boolean webScheme = "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
        return webScheme && server.getHost().equalsIgnoreCase(uri.getHost());
    }

    /**
     * Posts the script to the main looper with a 1 ms delay, so it runs on the UI thread even when
     * called from a permission callback. It uses evaluateJavascript on API 19 and later, and a
     * javascript: URL before that.
     */
    private void callJavascriptFunction(final String functionAndParameters) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                final WebView webview = findViewById(R.id.webView);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webview.evaluateJavascript(functionAndParameters, null);
                } else {
                    webview.loadUrl("javascript:" + functionAndParameters);
                }
            }
        }, 1);
    }

    // Create a message handling object as an anonymous class.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "reload-view":
                    // A reload is skipped while the overlay is visible, since a page load is
                    // already under way.
                    if (mProgressBarHolder.getVisibility() != View.VISIBLE) {
                        WebView webview = findViewById(R.id.webView);
                        webview.reload();
                    }
                    break;
            }
        }
    };

    private void setShareIntent(Intent shareIntent) {
        // Stays a no-op until onCreateOptionsMenu has found a share provider.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String extraText = "With the HARBORLINK App you can easily connect with other people interested in Sailing. Visit http://harborlink.example";
        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        return shareIntent;
    }

    private void showAlert(String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle(title);
        // Setting Dialog Message
        alertDialog.setMessage(message);
        // The single neutral "OK" button closes the dialog; a null listener means only that
        // happens.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", listener);
        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Must differ from the permission request codes 100 and 102 used below.
     */
    private static final int PICK_IMAGE_ID = 101;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Send the picked image to the page as base64-encoded PNG.
        if (requestCode == PICK_IMAGE_ID) {
            try {
                Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                // A null bitmap sends nothing to the page.
                if (bitmap != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 50 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                    byte[] byteArray = out.toByteArray();
                    // NO_WRAP keeps the Base64 text on one line, so it fits inside the
                    // single-quoted script argument.
                    String imgEncoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                    WebView webview = findViewById(R.id.webView);
                    final String script = "setUploadData('" + imgEncoded + "')";
                    webview.loadUrl("javascript:" + script);
                }
            } catch (Exception e) {
                // Any failure while decoding or sending the image is shown as a long toast instead
                // of crashing.
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static final int REQUEST_PERMISSION_GET_IMAGE = 100;
    private static final int REQUEST_ACCESS_FINE_LOCATION = 102;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_GET_IMAGE: {
                // After a grant the picker opens; a denial, or an empty result when the request
                // was cancelled, shows an alert.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectPicture();
                } else {
                    showAlert("Alert", "Permission not granted. Unable to select an image.", null);
                }
                break;
            }
            case REQUEST_ACCESS_FINE_LOCATION: {
                // True only when exactly one permission came back, it is fine location and it was
                // granted. The stored callback is then called, for example
                // "geolocationPermissionEnabled(1)".
                Boolean isGeoLocationPermissionEnabled = permissions.length == 1 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                callJavascriptFunction(mGeoLocationCallbackFunctionName + "(" + (isGeoLocationPermissionEnabled ? "1" : "0") + ")");
            }
            break;
            default:
        }
    }

    void selectPicture() {
        Intent intent = ImagePicker.getPickImageIntent(this);
        // The result returns to onActivityResult under PICK_IMAGE_ID.
        startActivityForResult(intent, PICK_IMAGE_ID);
    }

    @Override
    public void onBackPressed() {
        WebView webview = findViewById(R.id.webView);
        // Back steps through the WebView history first, and only leaves the activity when there is
        // no page to go back to.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the registration receiver that onPause removed; the flag prevents a second
        // registration when onCreate already registered it.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        // The flag is cleared so the next onResume registers the receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

    //==========================================
    // Ads
    //==========================================

    private void showBannerAd() {
    }

    private void removeBannerAd() {
    }

    //==========================================
    // GCM and FCM
    //==========================================

    private void registerReceiver() {
        // Registration happens at most once until onPause clears the flag.
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
    }


}
