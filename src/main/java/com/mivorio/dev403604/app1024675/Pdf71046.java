/*
 * Copies a PDF asset, whose name is read from a string resource, into the app's private files
 * directory and starts a viewer for it. runIntent drives each step in order: it reads the name,
 * ensures a folder exists, copies the asset, and wraps the file in a FileProvider content URI. It
 * then sends either a generic ACTION_VIEW intent or one pinned to a single reader package. If the
 * pinned intent finds no activity, a dialog offers a store page chosen by StoreLauncher checks.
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

public class Pdf71046 {
    /**
     * Close the given closeable object (Stream).
     *
     * @param c
     *            the object to close.
     */
    private void close(Closeable c) {
        // A null argument is skipped, so the finally block below can pass a stream that was never
        // opened.
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates this viewer's folder in the app's private files directory
     * if it does not exist yet.
     */
    private boolean createActivityFolder(Context context) {
        File activityFolder = new File(context.getFilesDir() + File.separator +
                "Pdf71046");
        if (!activityFolder.exists()) {
            if (activityFolder.mkdirs()) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Copies the asset into the given file, replacing any existing one.
     */
    private boolean createProviderFile(Context context, String assetName, File file) {
        // The old copy is removed first, so each run writes a fresh file from the asset. The
        // boolean returned by delete is ignored.
        if (file.exists()) {
            file.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try {

            in = context.getAssets().open(assetName);
            out = new FileOutputStream(file);

            // The asset is copied in 1024-byte chunks. A 2500-byte asset is written as 1024, 1024
            // and 452 bytes, then read returns -1 and the loop ends.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, whether from opening the asset, creating the file or copying, gives
            // false, and runIntent then opens no viewer.
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private Intent getBasePDFIntent(Uri pdfUri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri pdfUri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        // grant read permission on the content URI
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    boolean isMoreThanOnePDFReaderInstalled(final Context context, Uri pdfUri) {
        if (context != null) {
            final Intent intent = getBasePDFIntent(pdfUri);
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which is what
            // startActivity needs for an implicit intent.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // One match is enough: a list of size 1 gives true, while null or empty gives false.
            return list != null && !list.isEmpty();
        } else {
            return false;
        }
    }

    void openUsingAdobe(final Context context, Uri pdfUri) {
        if (context == null && pdfUri == null) {
            return;
        }
        final Intent adobeIntent = getBasePDFIntent(pdfUri);
        // Pinning the package makes startActivity throw ActivityNotFoundException when that
        // package is absent, which leads to the dialog below.
        adobeIntent.setPackage("com.adobe.reader");
        adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(adobeIntent);
        } catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The StoreLauncher checks run in this order and the first true one
                        // decides. Each openStore call gets a store-app URI first and a web URL
                        // second.
                        if (StoreLauncher.isAmazonStore()) {
                            StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                    "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreLauncher.isSamsungStore()) {
                            String packageName = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                            StoreLauncher.openStore(context, packageName,
                                    "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                    "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                return;
            }

        }
    }

    void openUsingGenericViewer(final Context context, Uri pdfUri) {
        if (context == null && pdfUri == null) {
            return;
        }
        // This intent carries the read grant but no package, so the system resolves it among the
        // installed viewers.
        final Intent intent = getDataAndTypePDFIntent(pdfUri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, pdfUri);
        }
    }

    public void runIntent(Context context) {
        // The application context only reads the resource. The caller's context is used everywhere
        // else, including for the dialog window in openUsingAdobe.
        Context ctx = context.getApplicationContext();
        String assetName = ctx.getResources().getString(R.string.Pdf71046_pdf);
        if (!assetName.isEmpty()) {
            // The folder's result only gates the later steps. The copied file goes straight into
            // getFilesDir() under the asset name, not inside that folder.
            if (createActivityFolder(context)) {
                File file = new File(context.getFilesDir(), assetName);
                if (createProviderFile(context, assetName, file)) {
                    // The authority must match a FileProvider declared by the app whose paths
                    // cover getFilesDir(); otherwise getUriForFile throws
                    // IllegalArgumentException.
                    Uri pdfUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", file);
                    if (isMoreThanOnePDFReaderInstalled(context, pdfUri)) {
                        openUsingGenericViewer(context, pdfUri);
                    } else {
                        openUsingAdobe(context, pdfUri);
                    }
                }
            }
        }
    }
}
