/*
 * Copies one bundled PDF asset, named by a string resource, into internal storage and opens it in
 * an external viewer. runIntent runs the steps in order: read the name, ensure a folder exists,
 * copy the asset, wrap the copy in a FileProvider content URI, then ask the package manager
 * whether any activity can view it. If one can, a generic view intent is sent, and openUsingAdobe
 * runs if starting it fails. If none can, openUsingAdobe runs directly. That method targets one
 * reader package and otherwise offers a store dialog.
 */
package com.mivorio.dev403604.app1024675;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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

public class Pdf70988 {
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * setFlags replaces all flags, which is harmless because the base intent carries none. The
     * read grant lets the viewer open a content URI that points into this app's private storage.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = getBasePDFIntent(uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Ignores null so the finally block in createProviderFile can close both streams even when
     * opening failed. A failing close is only printed and leaves the copy's result unchanged.
     */
    private void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the folder already exists or mkdirs creates it; runIntent stops on false.
     */
    private boolean createActivityFolder(Context context) {
        final File folder = new File(context.getFilesDir() + File.separator + "Pdf70988");
        return folder.exists() || folder.mkdirs();
    }

    // Copies the bundled PDF asset into a file that the FileProvider can share.
    private boolean createProviderFile(Context context, String pdfasset, File createFile) {
        boolean filecreated = true;
        // Removes any earlier copy so each run writes the asset afresh.
        if (createFile.exists()) createFile.delete();
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(pdfasset);
            os = new FileOutputStream(createFile);
            // Copies in 1024-byte chunks. A 2500-byte asset is written as 1024, 1024 and 452
            // bytes, and then read returns -1, which ends the loop.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            // A missing asset, or a target path whose parent directory doesn't exist, ends here,
            // and runIntent then returns before any URI is built.
            filecreated = false;
            e.printStackTrace();
        } finally {
            close(is);
            close(os);
        }
        return filecreated;
    }

    // True as soon as at least one activity can view the PDF.
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            final PackageManager packageManager = context.getPackageManager();
            Intent intent = getBasePDFIntent(uri);
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return (list != null && !list.isEmpty());
        }
        return false;
    }

    void openUsingGenericViewer(Context context, Uri uri) {
        if (!(context == null && uri == null)) {
            // The viewer chosen by the system needs the read grant to open the FileProvider URI.
            final Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e1) {
                openUsingAdobe(context, uri);
            }
        }
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if (!((context == null && uri == null)))
        {
            final Intent intent = getBasePDFIntent(uri);
            // setPackage limits resolution to that one package, so startActivity throws
            // ActivityNotFoundException when it is not installed.
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Asks StoreLauncher which store applies. Each branch passes
                                    // openStore an app-store URI and an http(s) address, and the
                                    // second branch gets its first argument from
                                    // getSamsungStoreUri.
                                    if (StoreLauncher.isAmazonStore())
                                        StoreLauncher.openStore(context,
                                                "amzn://apps/android?p=com.adobe.reader",
                                                "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    else if (StoreLauncher.isSamsungStore()) {
                                        String samsungAppId = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, samsungAppId,
                                                "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    }
                                    else
                                        StoreLauncher.openStore(context,
                                                "market://details?id=com.adobe.reader",
                                                "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            })
                        .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(context, R.string.market_not_installed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void runIntent(Context context) {
        final Resources resources = context.getApplicationContext().getResources();
        final String pdfasset = resources.getString(R.string.Pdf70988_pdf);

        // An empty resource value stops the flow before any folder or file is touched.
        if ("".equals(pdfasset)) return;
        if (!createActivityFolder(context)) return;

        // The copy takes the asset's name directly under getFilesDir(). A name such as
        // "docs/a.pdf" needs that subdirectory to exist, or the copy fails.
        File createFile = new File(context.getFilesDir(), pdfasset);
        if (!createProviderFile(context, pdfasset, createFile)) return;

        // getUriForFile throws IllegalArgumentException unless the file lies under a path
        // configured for this authority, so the string must match the provider declared in the
        // manifest.
        final Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", createFile);
        boolean morethanorePDFReaderInstalled = isMoreThanOnePDFReaderInstalled(context, uri);

        // A resolvable viewer means the system picks or prompts. With none, the targeted path runs
        // and may end in the store dialog.
        if (morethanorePDFReaderInstalled)
            openUsingGenericViewer(context, uri);
        else {
            openUsingAdobe(context, uri);
        }
    }
}
