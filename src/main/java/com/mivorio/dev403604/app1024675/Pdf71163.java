/*
 * Copies a bundled PDF asset into the app's private files directory and opens it in an external
 * viewer. runIntent drives the flow: it reads the asset name from a string resource, copies the
 * asset, wraps the copy in a FileProvider content URI, and then chooses how to launch it. If any
 * activity handles a default PDF view intent, a generic view intent is sent. Otherwise, or if that
 * launch fails, openUsingAdobe targets one fixed reader package and falls back to a store dialog.
 * No state is kept in fields.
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

public class Pdf71163 {
    /**
     * Swallows any IOException so cleanup in a finally block cannot override the copy's result;
     * null is accepted because a stream may never have been opened.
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
     * Returns true if the per-class folder under getFilesDir exists or was just created; runIntent
     * stops when this is false.
     */
    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator
                + "Pdf71163");
        return folder.exists() || folder.mkdirs();
    }

    private boolean createProviderFile(Context context, String fileName,
                                       File file) {
        if (file.exists()) {
            // Removes an earlier copy so each run rewrites the file from the current asset.
            file.delete();
        }
        InputStream providerIn = null;
        OutputStream providerOut = null;
        try {
            providerIn = context.getAssets().open(fileName);
            providerOut = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1; for example, a 2500-byte asset is read
            // as 1024, 1024 and 452 bytes, and then -1 ends the loop.
            while ((len = providerIn.read(buf)) > 0) {
                providerOut.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(providerIn);
            close(providerOut);
        }
        return false;
    }

    private Intent getBasePDFIntent(Uri data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/pdf");
        // CATEGORY_DEFAULT matches what the MATCH_DEFAULT_ONLY query filters on.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/pdf");
        // The read grant lets the receiving viewer open the content URI served by this app's
        // FileProvider.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when at least one activity resolves a default PDF view intent for the URI; false for a
     * null context or no match.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri data) {
        boolean validCheck = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(data);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            validCheck = (list != null && !list.isEmpty());
        }
        return validCheck;
    }

    void openUsingAdobe(final Context context, Uri data) {
        if (context == null && data == null) {
            return;
        }
        Intent intent = getBasePDFIntent(data);
        // Pinning the package makes startActivity throw ActivityNotFoundException when that reader
        // is not installed, which leads to the dialog below.
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException adobeException) {
            try {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle("Adobe Reader").setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // StoreLauncher picks which store applies; each branch passes a
                                // store URI and a web URL.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreLauncher.isSamsungStore()) {
                                    String appNameExtra = StoreLauncher.getSamsungStoreUri("com.adobe.reader");

                                    StoreLauncher.openStore(context, appNameExtra, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog myDialog = dialogBuilder.create();
                myDialog.show();
            } catch (ActivityNotFoundException marketException) {
                // A short toast is shown if ActivityNotFoundException escapes while the dialog is
                // built or shown.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    void openUsingGenericViewer(Context context, Uri data) {
        if (context != null || data != null) {
            Intent intent = getDataAndTypePDFIntent(data);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                // When no handler starts, the fixed-package path is tried instead.
                openUsingAdobe(context, data);
            }
        }
    }

    public void runIntent(Context context) {
        final String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf71163_pdf);

        // An empty resource value means there is nothing to open.
        if (!"".equals(fileName) && createActivityFolder(context)) {
            File file = new File(context.getFilesDir(), fileName);
            if (createProviderFile(context, fileName, file)) {
                // The authority must match a FileProvider declared in the manifest, and the file
                // must lie under a path it exposes, or getUriForFile throws
                // IllegalArgumentException.
                Uri data = FileProvider.getUriForFile(context,
                        "com.mivorio.dev403604.app1024675", file);
                if (isMoreThanOnePDFReaderInstalled(context, data)) {
                    openUsingGenericViewer(context, data);
                } else {
                    openUsingAdobe(context, data);
                }
            }
        }
    }
}
