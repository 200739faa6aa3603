package com.mivorio.dev403604.app1024675;

import android.net.Uri;

final class UriUtils
{
    private UriUtils()
    {
    }

    /** A link to one of the app's own entries, such as mivorio://Html158009/page2.html. */
    static boolean isAppLink(Uri uri)
    {
        return "mivorio".equals(uri.getScheme());
    }

    /** Addresses a WebView loads itself: web pages and the bundled files. */
    static boolean isWebUri(Uri uri)
    {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    static Uri toDialUri(Uri uri)
    {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    static String toDisplayString(Uri uri)
    {
        return Uri.decode(uri.toString());
    }

    /** Drops a web address's scheme, so http://example.com/ reads example.com/. */
    static String formatForDisplay(String url)
    {
        return url.replaceFirst("^https?://", "");
    }
}
