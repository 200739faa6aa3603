package com.mivorio.dev403604.app1024675;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Arrays;

/**
 * Opens links outside the app and the app's own mivorio:// links, and picks the app store the
 * device gets its apps from, as android.os.Build tells it.
 */
final class StoreLauncher
{
    private static final String DETAILS_PREFIX = "details?id=";

    private StoreLauncher()
    {
    }

    /** sms and smsto open a new message, anything else is viewed. */
    static Intent createIntent(Uri uri, String scheme)
    {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens mivorio://Entry/page: the entry is a class of the app's navigation, the path its page. */
    static boolean launch(Activity activity, Uri uri)
    {
        String entry = StoreLauncher.class.getPackage().getName() + "." + uri.getHost();
        String[] entries = activity.getResources().getStringArray(R.array.activity_000_classes);
        return Arrays.asList(entries).contains(entry) && MivorioActivity.startEntry(activity, entry, uri.getPath());
    }

    /** Throws ActivityNotFoundException when no app opens the URL. */
    static void openUrl(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Amazon's devices get their apps from the Amazon Appstore. */
    static boolean isAmazonStore()
    {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungStore()
    {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Windows runs Android apps from the Microsoft Store. */
    static boolean isAlternateStore()
    {
        return "Microsoft Corporation".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static String getSamsungStoreUri(String packageName)
    {
        return "samsungapps://ProductDetail/" + packageName;
    }

    /** A Play store sublink details?id=X as Amazon's android?p=X; empty for other sublinks. */
    static String extractAppId(String subLink)
    {
        String id = getPackageName(subLink);
        return id.length() > 0 ? "android?p=" + id : "";
    }

    /** The Microsoft Store's search for the app of a details?id=X sublink; empty for others. */
    static String getAlternateStoreUrl(Context context, String subLink)
    {
        String id = getPackageName(subLink);
        return id.length() > 0 ? "https://apps.microsoft.com/search?query=" + Uri.encode(id) : "";
    }

    private static String getPackageName(String subLink)
    {
        if (!subLink.startsWith(DETAILS_PREFIX))
        {
            return "";
        }
        String id = subLink.substring(DETAILS_PREFIX.length());
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    /** Opens the store app's link, or the store's web page when no app opens it. */
    static void openStore(Context context, String storeUri, String webUrl)
    {
        try
        {
            openUrl(context, storeUri);
        }
        catch (ActivityNotFoundException e)
        {
            openUrl(context, webUrl);
        }
    }
}
