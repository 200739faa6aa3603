/*
 * Copies the PDF asset named by a string resource into the app's files directory and opens it
 * through a FileProvider content URI. runIntent drives the order: get the name, make sure a
 * subfolder exists, copy the bytes, build the URI, then pick a viewer. When some activity matches,
 * the generic VIEW intent goes first. Otherwise, or when that start fails, an intent limited to
 * one reader package is tried, and failing that a dialog passes control to StoreLauncher.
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
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf70974 {

    /**
     * Closes the stream if it is not null. An IOException is printed and swallowed, so in the
     * finally block the second close still runs.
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

    private boolean createActivityFolder(Context context)
    {
        // The folder is created under getFilesDir() with this class's name. runIntent stops when
        // it neither exists nor can be created.
        File activityAssetsDir = new File(context.getFilesDir() + File.separator + "Pdf70974");

        // let's check that it exists or create it
        return activityAssetsDir.exists() || activityAssetsDir.mkdirs();
    }

    /**
     * Returns true only after the whole asset is copied, and false when opening, reading or
     * writing throws IOException. Any older copy is deleted first, so every call writes a fresh
     * file.
     */
    private boolean createProviderFile(Context context, String assetName, File outFile)
    {
        // clean existing file
        if (outFile.exists()) {
            outFile.delete();
        }

        // Create new file
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int count = in.read(buffer);
            // A read of 0 or -1 ends the loop. For example, a 2500-byte asset read as 1024, 1024
            // and 452 bytes gives three writes, and then -1 stops it.
            while (count > 0) {
                out.write(buffer, 0, count);
                count = in.read(buffer);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This runs whether the copy succeeded or failed. close() accepts the null left when
            // an open threw.
            close(in);
            close(out);
        }
        return false;
    }

    private Intent getBasePDFIntent(Uri path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The read grant lets a viewer in another app open the content URI. setFlags replaces every
     * flag, which on this new intent leaves just the grant.
     */
    private Intent getDataAndTypePDFIntent(Uri path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Returns true when one or more activities accept the PDF VIEW intent, and false for a null
     * context or an empty list. MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT,
     * which startActivity needs.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri path) {
        if (context == null) {
            return false;
        }

        Intent intent = getBasePDFIntent(path);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList;

        // Get the list of activities that would handle the intent if started.
        resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfoList != null && !resolveInfoList.isEmpty();
    }

    void openUsingAdobe(final Context context, Uri path) {
        if (context == null && path == null) {
            return;
        }
        Intent intent = getBasePDFIntent(path);
        // Pinning the package makes startActivity throw ActivityNotFoundException when that app is
        // missing, and the catch turns that into the store dialog.
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                AlertDialog dialog = builder.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The StoreLauncher checks choose a store in order, with the final
                                // branch as the default. Each branch hands over an app-scheme URI
                                // and a web URI.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context,
                                            "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");

                                }
                                else if (StoreLauncher.isSamsungStore()) {
                                    String mp = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context,
                                            mp,
                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                }
                                else {
                                    StoreLauncher.openStore(context,
                                            "market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create();
                dialog.show();
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tries the VIEW intent with any handler. When no activity accepts it, control falls back to
     * the package-pinned attempt.
     */
    void openUsingGenericViewer(Context context, Uri path) {
        if (context == null && path == null) {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(path);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, path);
        }
    }

    /**
     * Every step returns silently on failure, so nothing appears when the resource string is
     * empty, the folder cannot be made or the copy fails.
     */
    public void runIntent(Context context) {
        String assetName = context.getApplicationContext().getResources().getString(R.string.Pdf70974_pdf);
        if (assetName.isEmpty()) {
            return;
        }

        if (!createActivityFolder(context)) {
            return;
        }

        File outputFile = new File(context.getFilesDir(), assetName);

        if (!createProviderFile(context, assetName, outputFile)) {
            return;
        }

        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri pdf = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", outputFile);

        if (isMoreThanOnePDFReaderInstalled(context, pdf)) {
            openUsingGenericViewer(context,pdf);
        }
        else {
            openUsingAdobe(context,pdf);
        }
    }

}
