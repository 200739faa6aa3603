/*
 * Extracts a PDF from the app's assets into internal storage and opens it in another app.
 * runIntent runs the steps in sequence: it reads the asset name from a string resource, ensures a
 * folder exists, copies the asset and turns the copy into a FileProvider content URI. It tries an
 * unrestricted view intent when a PDF handler exists, and otherwise, or after that fails, a fixed
 * reader package. If that package is missing, a dialog can open its store page. The first three
 * steps end quietly on failure.
 */
package com.mivorio.dev403604.app1024675;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf72135 {

    /**
     * Ignores null streams and only logs close errors, so a failed close cannot override the copy
     * result from the finally block.
     */
    private void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if the per-class folder in the files directory exists or can be created with
     * its parents; runIntent aborts otherwise. The copy itself is written in the files directory,
     * next to this folder.
     */
    private boolean createActivityFolder(Context context) {

        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf72135");

        if (activityFolder.exists()) {
            return true;
        } else if (activityFolder.mkdirs()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the named asset into cash. Returns true only after the entire stream has been
     * written, and false on any IOException.
     */
    private boolean createProviderFile(Context context, String name, File cash) {

        if (cash.exists()) {
            cash.delete();
        }

        InputStream input = null;
        OutputStream output = null;
        try {
            input = context.getAssets().open(name);
            output = new FileOutputStream(cash);

            byte[] buffer = new byte[1024];
            int read;

            // The loop stops when read returns -1 at end of stream. Each chunk holds at most 1024
            // bytes, so a 2500-byte asset is copied as 1024, 1024 and 452.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }

            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(input);
            close(output);
        }

        return false;

    }

    /**
     * The view intent without a grant. It serves the handler query and is also the base for
     * openUsingAdobe.
     */
    private Intent getBasePDFIntent(Uri fileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri fileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/pdf");
        // setFlags replaces all earlier flags. The read grant allows the receiving app to open the
        // content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Returns true when at least one default-category activity matches, and false for a null
     * context.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri fileUri) {
        boolean result = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(fileUri);
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (activities != null && !activities.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Aims at one fixed reader package. When it is missing, a dialog's positive button opens that
     * package's store page through StoreLauncher.
     */
    void openUsingAdobe(final Context context, Uri fileUri) {

        // Returns early only when both arguments are null.
        if (context == null && fileUri == null) {
            return;
        }

        // Takes the query intent and adds the read grant. This gives the same action, type,
        // category and flag as getDataAndTypePDFIntent, with the package set on top.
        Intent intent = getBasePDFIntent(fileUri);

        String packageName = "com.adobe.reader";

        // Setting a package makes startActivity throw ActivityNotFoundException if it is not
        // installed, which sends control to the dialog.
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            try {

                // The dialog needs a context that can host a window, such as an Activity.
                android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(context);
                adb.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    // Called on a later click, after this method has returned, so the catch around
                    // the dialog does not cover this code.
                    public final void onClick(DialogInterface dialog, int id) {

                        String fmt = "amzn://apps/android?p=%s";

                        String pkn = "com.adobe.reader";
                        String uri = "http://www.amazon.com/gp/mas/dl/android?p=" + pkn;

                        // The first store check that matches selects the branch, and every branch
                        // gives openStore two addresses for the same package. The last branch
                        // covers the case where no check matches.
                        if (StoreLauncher.isAmazonStore()) {
                            StoreLauncher.openStore(context, String.format(fmt, pkn), uri);
                        } else if (StoreLauncher.isSamsungStore()) {
                            uri = StoreLauncher.getSamsungStoreUri(pkn);

                            StoreLauncher.openStore(context, uri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {

                            uri = "https://play.google.com/store/apps/details?id=" + pkn;

                            StoreLauncher.openStore(context, "market://details?id=" + pkn, uri);
                        }
                    }

                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }

                });

                adb.create().show();

            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lets the system pick any PDF viewer and falls back to openUsingAdobe when none can start.
     */
    void openUsingGenericViewer(Context context, Uri fileUri) {
        if (context == null && fileUri == null) {
            return;
        }

        Intent intent = getDataAndTypePDFIntent(fileUri);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            openUsingAdobe(context, fileUri);
        }
    }

    public void runIntent(Context context) {

        // Used as both the asset name and the local copy's file name. An empty value stops the
        // call.
        String cf = context.getApplicationContext().getResources().getString(R.string.Pdf72135_pdf);

        if (cf.isEmpty()) {
            return;
        }

        if (!createActivityFolder(context)) {
            return;
        }

        // The copy target is the files directory plus the asset name.
        File activityFolder = new File(context.getFilesDir(), cf);

        if (!createProviderFile(context, cf, activityFolder)) {
            return;
        }

        // The authority must belong to a declared FileProvider whose paths include this file;
        // otherwise getUriForFile throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(context,
                "com.mivorio.dev403604.app1024675", activityFolder);

        if (isMoreThanOnePDFReaderInstalled(context, fileUri)) {
            openUsingGenericViewer(context, fileUri);
        } else {
            openUsingAdobe(context, fileUri);
        }
    }
}
