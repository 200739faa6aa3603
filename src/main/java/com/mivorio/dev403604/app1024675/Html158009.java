/*
 * Hosts one WebView screen that loads a bundled asset page named in the launching intent, restored
 * history, or a default content URL, and routes every navigation through its own URL handler. The
 * view client decides for each scheme whether the WebView loads a URL or hands it to another app
 * through an intent. It records the last URL it handled so that an about:blank navigation can
 * replay it. The chrome client turns page geolocation prompts into the runtime permission flow,
 * parking the WebView callback in fields that onRequestPermissionsResult later answers. Lifecycle
 * methods pause and resume the WebView and cookie sync, and the refresh item expands while a page
 * loads.
 */
package com.mivorio.dev403604.app1024675;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html158009 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult grants the page's geolocation only when every returned result is
     * granted.
     */
    private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so it is shared by every instance of this activity; isAdsEnabled consults it.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * The last non-blank URL a page started loading. The error handler compares failing URLs
     * against it, and both Retry and the refresh item reload it. It stays null until the first
     * onPageStarted, and refresh then falls back to reload().
     */
    private String currentUrl;
    /**
     * Set true in onResume and false in onPause; the connection error dialog is shown only while
     * it is true.
     */
    private boolean resumed;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeProvider.
     */
    int themeId = -1;
    private int cachedIndex = -1;
    /**
     * When true (the default), handleUrl lets the WebView load web URIs and sends other schemes
     * outside. When false, sms and smsto are dispatched externally, and other URLs fall through to
     * the asset, about:blank and default rules at the end of handleUrl.
     */
    private boolean handleUrlsInternally = true;
    private boolean pageLoading = false;
    /**
     * False by default, so onCreate leaves geolocation off in the settings and the chrome client
     * denies every prompt at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin when a prompt needs a runtime permission request.
     * onRequestPermissionsResult answers it, then clears both, and ignores results while either is
     * null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /** Calls a no-argument WebView method by reflection; missing methods are ignored. */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null) {
            try {
                // getMethod finds only public methods, so a name the running WebView class lacks
                // ends in the swallowed NoSuchMethodException and nothing happens.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Chrome client that grows the web database quota on demand and connects page geolocation
     * prompts to the activity's permission handling.
     */
    final class AppChromeClient extends WebChromeClient
    {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gets a 10 MB quota,
            // leaving headroom beyond the current estimate.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Three outcomes: with the feature off the prompt is denied at once; with both
            // permissions held it is granted at once; otherwise the callback is parked until a
            // permission result or a dialog answer arrives.
            if (geolocationEnabled) {
                // Both fine and coarse location must be held, and a missing one of either sends
                // the request down the permission path.
                if (!(ContextCompat.checkSelfPermission(Html158009.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || !(ContextCompat.checkSelfPermission(Html158009.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Keep the request until the permission result arrives
                    Html158009.this.pendingGeoCallback = callback;
                    Html158009.this.pendingGeoOrigin = origin;
                    // When neither permission needs a rationale, the system request is made
                    // directly; otherwise an explanatory dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html158009.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html158009.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html158009.this, Html158009.LOCATION_PERMISSIONS, 1);
                    } else {
                        String locationRequestStr = Html158009.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener radioButtonClickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the negative button denies directly, while the positive one
                                // re-enters the permission request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html158009.this, Html158009.LOCATION_PERMISSIONS, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denial answers with allow and retain both false, so the
                                        // WebView will prompt again for this origin later.
                                        Html158009.this.pendingGeoCallback.invoke(Html158009.this.pendingGeoOrigin, false, false);
                                        return;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button counts as a
                                // denial, the same as Cancel.
                                Html158009.this.pendingGeoCallback.invoke(Html158009.this.pendingGeoOrigin, false, false);
                            }
                        };

                        // One listener serves both buttons and tells them apart by the which
                        // argument.
                        new android.support.v7.app.AlertDialog.Builder(Html158009.this).setMessage(locationRequestStr).setPositiveButton(android.R.string.ok, radioButtonClickListener).setNegativeButton(android.R.string.cancel, radioButtonClickListener).setOnCancelListener(cancelListener).create().show();
                    }
                } else {
                    // Permissions are already held, so the prompt is granted immediately; retain
                    // is false, so later prompts come back here.
                    callback.invoke(origin, true, false);
                    return;
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * View client that tracks loading state and the current URL, shows a retry dialog when the
     * current page fails, and decides for each navigation whether the WebView loads it.
     */
    final class AppWebViewClient extends WebViewClient
    {
        /**
         * The most recent URL handled or dispatched, including ones sent to other apps; an
         * about:blank navigation replays it. It starts empty, and shouldOverrideUrlLoading can set
         * it to null or empty.
         */
        private String lastUrl = "";

        private void handleLoadError(final WebView view, String failingUrl)
        {
            // Only a failure of the page recorded as current produces the dialog; failures of
            // other URLs are ignored.
            if ((Html158009.this.currentUrl != null) && (Html158009.this.currentUrl.equals(failingUrl)))
            {
                // The blank page replaces the error page. onPageStarted does not record it, so
                // currentUrl still names the failed page for Retry.
                view.loadUrl("about:blank");
                // While paused or finishing, the dialog is skipped, but the blank page still
                // loads.
                if ((!resumed) || (isFinishing())) {
                    return;
                }
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html158009.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (Html158009.this.currentUrl != null) {
                            view.loadUrl(Html158009.this.currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        /**
         * Records the URI as lastUrl before trying, so it is set even when no activity accepts the
         * intent. Any exception from building or starting the intent shows a toast and returns
         * false.
         */
        private boolean launchExternalIntent(Uri uri, String scheme)
        {
            this.lastUrl = uri.toString();
            try
            {
                Intent intent = StoreLauncher.createIntent(uri, scheme);
                Html158009.this.startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(Html158009.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is dealt with here and the WebView must not load it,
         * false to let the WebView load it. Rules are tried in order: app links, tel, sms and
         * smsto when not handling internally, mailto, geo, market, vnd.youtube, then the
         * internal-handling branch, then the asset, about:blank and default cases. For example, a
         * tel URI always becomes a DIAL intent and returns true, whatever handleUrlsInternally is.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri))
            {
                // App links report true even when launching fails, so the WebView never loads
                // them; a failure only shows a toast.
                if (!StoreLauncher.launch(Html158009.this, uri)) {
                    Toast.makeText(Html158009.this.getApplicationContext(), Html158009.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme))
            {
                launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // sms and smsto are dispatched here only when internal handling is off; otherwise they
            // continue to the internal-handling branch below.
            if ((!handleUrlsInternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
            {
                launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme))
            {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme))
            {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme))
            {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme))
            {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In internal mode every remaining URL ends in this block, so the asset and
            // about:blank rules further down are never reached.
            if (handleUrlsInternally)
            {
                String externalUrl = null;
                Uri externalUri = null;
                try
                {
                    // Web URIs are loaded by the WebView itself and recorded as lastUrl.
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.normalizeUri(uri);
                    externalUrl = externalUri.toString();
                    try
                    {
                        // ActivityNotFoundException is caught here with a toast and still returns
                        // true; any other exception from normalizing or opening jumps to the outer
                        // catch.
                        StoreLauncher.openUrl(view.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(Html158009.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // fall through to the failure message below
                }
                // On the failure path the toast text comes from the raw URI for web URIs, from the
                // normalized URI if normalizing succeeded, or else from the raw URI. Each case
                // returns true, so the WebView does not load the URL.
                if (UriUtils.isWebUri(uri))
                {
                    Toast.makeText(Html158009.this.getApplicationContext(), Html158009.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (externalUri != null)
                {
                    Toast.makeText(Html158009.this.getApplicationContext(), Html158009.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                }
                else
                {
                    Toast.makeText(Html158009.this.getApplicationContext(), Html158009.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url;
                return true;
            }
            // Reached only with internal handling off; the WebView loads the asset root URL.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // about:blank is never loaded through this path. The previous URL is dispatched again
            // instead.
            if ("about:blank".equalsIgnoreCase(url))
            {
                // Re-dispatch the previous URL if it used one of the externally handled schemes
                Uri previousUri = Uri.parse(this.lastUrl);
                boolean externalScheme = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    externalScheme = "mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
                }
                // Re-entering handleUrl sends the URL out again, e.g. a previous tel: link opens
                // the dialer once more instead of a blank page.
                if (externalScheme) {
                    handleUrl(view, previousUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Any other URL, with internal handling off, loads in the WebView and becomes lastUrl.
            this.lastUrl = url;
            return false;
        }

        /**
         * Builds a plain intent from the action and URI and records the URI as lastUrl first. A
         * failureMessageId of 0 suppresses the toast. Callers in handleUrl ignore the result and
         * report the URL as handled either way.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int failureMessageId)
        {
            this.lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                Html158009.this.startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (failureMessageId != 0) {
                    Toast.makeText(Html158009.this.getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {}

        /**
         * Undoes what onPageStarted set: clears the loading flag, collapses the refresh item and
         * flushes cookies after each page.
         */
        public final void onPageFinished(final WebView view, String url)
        {
            Html158009.this.pageLoading = false;
            if (Html158009.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html158009.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank page finishes leaves onKeyDown nothing to go back
            // to, so back then leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is excluded so currentUrl keeps the real page for Retry and refresh.
            if (!url.equals("about:blank")) {
                Html158009.this.currentUrl = url;
            }
            Html158009.this.pageLoading = true;
            Html158009.this.updateRefreshItem();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            handleLoadError(view, failingUrl);
        }

        /**
         * This overload also reports failures of subresources, which handleLoadError ignores
         * unless the URL equals currentUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Destroys and drops the crashed WebView and returns true to report the crash as handled.
         * Afterwards webView is null, which the back key, refresh, pause, resume and save paths
         * check for.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (Html158009.this.webView != null)
            {
                Html158009.this.webView.destroy();
                Html158009.this.webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used on API 24 and later; older platforms call the String overload below, and both go
         * through handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Null or empty URLs are swallowed: nothing loads and lastUrl takes that value.
            if ((url == null) || (url.equals(""))) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The class list comes from a string-array resource for the base activity to use.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityName()
    {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Html158009_activity_title);
    }

    @Override
    protected final boolean isAdsEnabled()
    {
        return adGate.isEnabled(this, "none");
    }

    @Override
    public final void loadAds()
    {
        // The base class loads its ads first, then a content-placement ad goes into
        // contentAdLayout, the same placement onCreate also requests.
        super.loadAds();
        ActivityStateNotifier.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected final void setupContentView()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * An expanded refresh action view marks a load in progress, and onPageFinished collapses it.
     * Before the menu exists the item is null and this is skipped; onCreateOptionsMenu catches up
     * from pageLoading.
     */
    protected final void updateRefreshItem()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the WebView's clients and settings before choosing what to load: a page extra in the
     * intent wins, then saved state, then the default content URL resource.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (themeId == -1) {
            themeId = ThemeProvider.getThemeId(this);
        }
        setupTitle(R.string.Html158009_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The single zoomEnabled flag drives zoom support, built-in zoom, overview mode and wide
        // viewport together, while the on-screen zoom buttons stay hidden regardless.
        webView.getSettings().setBuiltInZoomControls(Html158009.this.zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(Html158009.this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(Html158009.this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(Html158009.this.zoomEnabled);
        // A download goes to any app that can view the URL with its MIME type; if none exists, the
        // URL is passed to StoreLauncher.openUrl instead.
        webView.setDownloadListener(new DownloadListener()
        {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    Html158009.this.startActivity(intent);
                    return;
                }
                catch (ActivityNotFoundException e)
                {
                    StoreLauncher.openUrl(Html158009.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra may return null, which the next check treats the same as an empty
            // extra.
            page = intent.getStringExtra("com.mivorio.dev403604.app1024675.NAVIGATION_PAGE");
        }
        if ((page != null) && (!page.equals("")))
        {
            webView.loadUrl("file:///android_asset/Html158009".concat(String.valueOf(page)));
        }
        else if (savedInstanceState != null)
        {
            // Saved WebView history is restored only when no page extra is given.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(this.getString(R.string.Html158009_webview_content));
        }
        ActivityStateNotifier.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so updateRefreshItem and onPageFinished can expand and collapse it as pages load.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A page may already be loading before the menu is created, so the loading state is
        // applied now.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key walks WebView history first and only leaves the activity when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack()))
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id  == R.id.refresh)
        {
            if (webView != null)
            {
                // Reloading currentUrl rather than the WebView's current entry re-fetches the page
                // after an error left about:blank showing.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The WebView is paused by reflection, so the call does nothing if the method cannot be
        // found; cookie syncing stops until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Other request codes, and results arriving after the pending callback was answered, go to
        // the base class.
        if ((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allGranted = true;
        // An empty grantResults array, as when the request is interrupted, counts as denial.
        if (grantResults.length > 0)
        {
            for (int perm : grantResults) {
                if (perm != PackageManager.PERMISSION_GRANTED)
                {
                    allGranted = false;
                    break;
                }
            }
        }
        else
        {
            allGranted = false;
        }
        // The page gets a single answer, e.g. fine granted but coarse denied gives false. The
        // pending fields are then cleared, so a later duplicate result goes to the base class.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mirrors onPause: the WebView resumes and cookie syncing restarts, and resumed re-enables
        // the error dialog.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves WebView history into the bundle so onCreate can restore it when no page extra
            // is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
