package com.mivorio.dev403604.app1024675;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/** Opens links outside the app and the app's own mivorio:// links. */
final class StoreLauncher
{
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
}
