package com.mivorio.dev403604.app1024675;

import android.net.Uri;

final class IntentFactory
{
    private IntentFactory()
    {
    }

    /** Returns the URI ready for the intent that opens it; the request code changes nothing. */
    static Uri prepareUri(Uri uri, int requestCode)
    {
        return normalizeUri(uri);
    }

    /** Lower-cases the scheme, as intent filters match it. */
    static Uri normalizeUri(Uri uri)
    {
        return uri.normalizeScheme();
    }
}
