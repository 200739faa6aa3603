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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html158009 extends MivorioActivity {
    private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    WebView webView;
    MenuItem refreshMenuItem;
    private String currentUrl;
    private boolean resumed;
    int themeId = -1;
    private int cachedIndex = -1;
    private boolean handleUrlsInternally = true;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /** Calls a no-argument WebView method by reflection; missing methods are ignored. */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    final class AppChromeClient extends WebChromeClient
    {
        public final void onExceededDatabaseQuota(String paramString1, String paramString2, long paramLong1, long paramLong2, long paramLong3, WebStorage.QuotaUpdater paramQuotaUpdater)
        {
            // The new quota is twice the estimated database size, e.g. an estimate of 5 MB is
            // granted 10 MB, so the write that hit the limit can proceed.
            paramQuotaUpdater.updateQuota(paramLong2 * 2L);
        }

        public final void onGeolocationPermissionsShowPrompt(String paramString, GeolocationPermissions.Callback paramCallback)
        {
            if (geolocationEnabled) {
                // If either location permission is missing, the WebView request is parked in the
                // pending fields. It is answered later from the dialog or from
                // onRequestPermissionsResult. The third invoke argument is always false, so no
                // decision is retained.
                if (!(ContextCompat.checkSelfPermission(Html158009.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || !(ContextCompat.checkSelfPermission(Html158009.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Keep the request until the permission result arrives
                    Html158009.this.pendingGeoCallback = paramCallback;
                    Html158009.this.pendingGeoOrigin = paramString;
                    // With no rationale needed, the system prompt is shown at once; otherwise the
                    // explanation dialog decides whether to request or deny.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html158009.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html158009.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html158009.this, Html158009.LOCATION_PERMISSIONS, 1);
                    } else {
                        String locationRequestStr = Html158009.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener radioButtonClickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                                // -1 and -2 are the positive and negative dialog button ids; only
                                // the negative one denies directly, while the positive one
                                // re-enters the permission request.
                                switch (paramAnonymousInt) {
                                    case -1:
                                        ActivityCompat.requestPermissions(Html158009.this, Html158009.LOCATION_PERMISSIONS, 1);
                                        return;
                                    case -2:
                                        Html158009.this.pendingGeoCallback.invoke(Html158009.this.pendingGeoOrigin, false, false);
                                        return;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                                Html158009.this.pendingGeoCallback.invoke(Html158009.this.pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html158009.this).setMessage(locationRequestStr).setPositiveButton(17039370, radioButtonClickListener).setNegativeButton(17039360, radioButtonClickListener).setOnCancelListener(cancelListener).create().show();
                    }
                } else {
                    paramCallback.invoke(paramString, true, false);
                    return;
                }
            } else {
                paramCallback.invoke(paramString, false, false);
            }
        }
    }

    final class AppWebViewClient extends WebViewClient
    {
        private String lastUrl = "";

        private void handleLoadError(final WebView paramWebView, String paramString)
        {
            // Only errors for the page currently tracked in currentUrl are acted on; errors for
            // images, scripts or other sub-resources of that page are ignored.
            if ((Html158009.this.currentUrl != null) && (Html158009.this.currentUrl.equals(paramString)))
            {
                // The failed page is replaced with a blank one, and onPageFinished clears history
                // when about:blank finishes, so Back does not step onto the blank page.
                paramWebView.loadUrl("about:blank");
                // The dialog is only shown while the activity is in the foreground; the resumed
                // flag is set in onResume and cleared in onPause.
                if ((!resumed) || (isFinishing())) {
                    return;
                }
                android.support.v7.app.AlertDialog.Builder localA = new android.support.v7.app.AlertDialog.Builder(Html158009.this);
                localA.setTitle("No Internet connection");
                localA.setMessage("Please check your connection and try again.");
                localA.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
                    {
                        if (Html158009.this.currentUrl != null) {
                            paramWebView.loadUrl(Html158009.this.currentUrl);
                        }
                    }
                });
                localA.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
                    {
                        paramAnonymousDialogInterface.dismiss();
                    }
                });
                localA.create().show();
            }
        }

        private boolean launchExternalIntent(Uri paramUri, String paramString)
        {
            // lastUrl is set before starting the activity, so the about:blank branch of handleUrl
            // can repeat this target even when the launch fails.
            this.lastUrl = paramUri.toString();
            try
            {
                Intent intent = StoreLauncher.createIntent(paramUri, paramString);
                Html158009.this.startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(Html158009.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                return false;
            }
        }

        private boolean handleUrl(WebView paramWebView, Uri paramUri)
        {
            String str1 = paramUri.getScheme();
            String str2 = paramUri.toString();
            if (UriUtils.isAppLink(paramUri))
            {
                // App links are always consumed, even when launching them fails and only a message
                // is shown.
                if (!StoreLauncher.launch(Html158009.this, paramUri)) {
                    Toast.makeText(Html158009.this.getApplicationContext(), Html158009.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(paramUri)), 0).show();
                }
                this.lastUrl = paramUri.toString();
                return true;
            }
            if ("tel".equals(str1))
            {
                launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(paramUri), 5432), R.string.dialer_not_available);
                return true;
            }
            // sms and smsto only go straight to an intent when URLs are not handled internally;
            // otherwise they reach the internal branch below and open as non-web URIs.
            if ((!handleUrlsInternally) && (("sms".equals(str1)) || ("smsto".equals(str1))))
            {
                launchExternalIntent(IntentFactory.prepareUri(paramUri, 5432), str1);
                return true;
            }
            if ("mailto".equals(str1))
            {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(paramUri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(str1))
            {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(paramUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(str1))
            {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(paramUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(str1))
            {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(paramUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In internal mode, web URIs load in the WebView (false). Any other URI is normalized
            // and handed to StoreLauncher.openUrl, and the navigation is consumed.
            if (handleUrlsInternally)
            {
                String externalUrl = null;
                Uri externalUri = null;
                try
                {
                    if (UriUtils.isWebUri(paramUri)) {
                        this.lastUrl = str2;
                        return false;
                    }
                    externalUri = IntentFactory.normalizeUri(paramUri);
                    externalUrl = externalUri.toString();
                    try
                    {
                        StoreLauncher.openUrl(paramWebView.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(Html158009.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // fall through to the failure message below
                }
                // Reached only when the normalizing or opening above threw something other than
                // ActivityNotFoundException; every path here still consumes the navigation.
                if (UriUtils.isWebUri(paramUri))
                {
                    Toast.makeText(Html158009.this.getApplicationContext(), Html158009.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(paramUri))), 0).show();
                }
                else if (externalUri != null)
                {
                    Toast.makeText(Html158009.this.getApplicationContext(), Html158009.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), 0).show();
                    this.lastUrl = externalUrl;
                    return true;
                }
                else
                {
                    Toast.makeText(Html158009.this.getApplicationContext(), Html158009.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(paramUri)), 0).show();
                }
                this.lastUrl = str2;
                return true;
            }
            // The bundled webkit asset address always loads in place, regardless of lastUrl.
            if ("file:///android_asset/webkit/".equals(str2)) {
                return false;
            }
            // A navigation to about:blank repeats the previous target. If lastUrl used an
            // externally handled scheme it is dispatched again, otherwise it is reloaded in the
            // WebView; either way the blank page itself is never loaded.
            if ("about:blank".equalsIgnoreCase(str2))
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
                if (externalScheme) {
                    handleUrl(paramWebView, previousUri);
                } else {
                    paramWebView.loadUrl(this.lastUrl);
                }
                return true;
            }
            this.lastUrl = str2;
            return false;
        }

        private boolean launchIntentWithFallback(String paramString, Uri paramUri, int paramInt)
        {
            // lastUrl is recorded before launching for the same reason as in launchExternalIntent.
            this.lastUrl = paramUri.toString();
            try
            {
                Intent localIntent = new Intent(paramString, paramUri);
                Html158009.this.startActivity(localIntent);
                return true;
            }
            catch (Exception localException)
            {
                // A message id of 0 means the failure is silent.
                if (paramInt != 0) {
                    Toast.makeText(Html158009.this.getApplicationContext(), paramInt, 0).show();
                }
                return false;
            }
        }

        public final void onLoadResource(WebView paramWebView, String paramString) {}

        public final void onPageFinished(final WebView paramWebView, String paramString)
        {
            Html158009.this.pageLoading = false;
            if (Html158009.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html158009.this.refreshMenuItem);
            }
            // Cookies are flushed after every page so a session survives the process being
            // stopped.
            CookieSyncManager.getInstance().sync();
            if (paramString.equals("about:blank")) {
                paramWebView.clearHistory();
            }
        }

        public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
        {
            // about:blank is never recorded as currentUrl, so Retry and Refresh always go back to
            // the last real page instead of the blank error placeholder.
            if (!paramString.equals("about:blank")) {
                Html158009.this.currentUrl = paramString;
            }
            Html158009.this.pageLoading = true;
            Html158009.this.updateRefreshItem();
        }

        public final void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2)
        {
            handleLoadError(paramWebView, paramString2);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView paramWebView, WebResourceRequest paramWebResourceRequest, WebResourceError paramWebResourceError)
        {
            paramWebResourceError.getErrorCode();
            handleLoadError(paramWebView, paramWebResourceRequest.getUrl().toString());
        }

        public final boolean onRenderProcessGone(WebView paramWebView, RenderProcessGoneDetail paramRenderProcessGoneDetail)
        {
            // Returning true keeps the app process alive after the renderer dies. The dead WebView
            // is destroyed and the field nulled, and callers that check webView for null then skip
            // it.
            if (Html158009.this.webView != null)
            {
                Html158009.this.webView.destroy();
                Html158009.this.webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView paramWebView, String paramString)
        {
            return super.shouldInterceptRequest(paramWebView, paramString);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView paramWebView, WebResourceRequest paramWebResourceRequest)
        {
            return handleUrl(paramWebView, paramWebResourceRequest.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
        {
            // A null or empty URL is swallowed so the WebView does not try to load it.
            if ((paramString == null) || (paramString.equals(""))) {
                this.lastUrl = paramString;
                return true;
            }
            return handleUrl(paramWebView, Uri.parse(paramString));
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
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
        super.loadAds();
        ActivityStateNotifier.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected final void setupContentView()
    {
        setContentView(R.layout.webview_main);
    }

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

    @Override
    public void onCreate(Bundle arg1)
    {
        super.onCreate(arg1);
        // -1 marks an unset theme, so a value assigned before onCreate is kept.
        if (themeId == -1) {
            themeId = ThemeProvider.getThemeId(this);
        }
        setupTitle(R.string.Html158009_activity_title);
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All zoom-related settings follow zoomEnabled together. Built-in controls stay enabled
        // for pinch zoom while the on-screen buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(Html158009.this.zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(Html158009.this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(Html158009.this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(Html158009.this.zoomEnabled);
        webView.setDownloadListener(new DownloadListener()
        {
            public final void onDownloadStart(String paramString1, String paramString2, String paramString3, String paramString4, long paramLong)
            {
                // A download is offered to any app that views its MIME type; if none exists, the
                // URL is opened through StoreLauncher instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(paramString1), paramString4);
                try
                {
                    Html158009.this.startActivity(intent);
                    return;
                }
                catch (ActivityNotFoundException e)
                {
                    StoreLauncher.openUrl(Html158009.this.webView.getContext(), paramString1);
                }
            }
        });
        String pg = "";
        Intent localIntent = getIntent();
        if (localIntent != null) {
            pg = localIntent.getStringExtra("com.mivorio.dev403604.app1024675.NAVIGATION_PAGE");
        }
        if ((pg != null) && (!pg.equals("")))
        {
            String ar = "file:///android_asset/Html158009".concat(String.valueOf(pg));
            webView.loadUrl(ar);
        }
        else if (arg1 != null)
        {
            webView.restoreState(arg1);
        }
        else
        {
            webView.loadUrl(this.getString(R.string.Html158009_webview_content));
        }
        ActivityStateNotifier.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, paramMenu);
        refreshMenuItem = paramMenu.findItem(R.id.refresh);
        // The menu can be created after a page has already started loading, so the refresh item is
        // brought in line with the current loading state here.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(paramMenu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
    {
        // Key code 4 is the back key; it walks WebView history first and only leaves the activity
        // when there is nothing to go back to.
        if ((paramInt == 4) && (webView != null) && (webView.canGoBack()))
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id  == R.id.refresh)
        {
            if (webView != null)
            {
                // Refresh loads currentUrl rather than calling reload(), because after a load
                // error the WebView is showing about:blank and reload() would only reload the
                // blank page.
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
        // Pauses the WebView through reflection; if the method is absent, nothing happens.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int paramInt, String[] arg2, int[] paramArrayOfInt)
    {
        // Results for other request codes, or arriving with nothing pending, go to the superclass
        // untouched.
        if ((paramInt != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null))
        {
            super.onRequestPermissionsResult(paramInt, arg2, paramArrayOfInt);
            return;
        }
        boolean allGranted = true;
        // An empty result array means the request was interrupted, so it is treated as a denial
        // rather than a grant.
        if (paramArrayOfInt.length > 0)
        {
            for (int perm : paramArrayOfInt) {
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
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
        // The pending request is cleared after answering so a later result cannot invoke the same
        // callback twice.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resumes the WebView through reflection and sets resumed, which allows the error dialog
        // to be shown again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle)
    {
        super.onSaveInstanceState(paramBundle);
        // The saved state is what onCreate restores when there is no navigation extra.
        if (webView != null) {
            webView.saveState(paramBundle);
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
