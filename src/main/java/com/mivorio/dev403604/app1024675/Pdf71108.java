/*
 * Copies a PDF from the app's assets, using a name read from a string resource, into internal
 * storage and opens it through a FileProvider URI. runIntent sequences everything: it skips work
 * when the name is empty, checks that a per-class folder exists, overwrites the copy, and builds
 * the content URI. It then asks the package manager whether any activity views PDFs. A positive
 * answer uses openUsingGenericViewer; a negative one uses openUsingAdobe, which pins a single
 * reader package and, if that is missing, shows a dialog leading to a store page via
 * StoreLauncher. The class keeps no state between calls.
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

public class Pdf71108 {

    /**
     * Builds a view intent without grant flags. It serves as the resolver query and as the base of
     * the pinned-package launch, where the grant is added afterwards.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent base = new Intent(Intent.ACTION_VIEW);
        base.setDataAndType(uri, "application/pdf");
        base.addCategory(Intent.CATEGORY_DEFAULT);
        return base ;
    }

    /**
     * setFlags replaces all flag bits with the read grant, giving the viewer temporary access to
     * the provider URI.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent base = new Intent(Intent.ACTION_VIEW);
        base.setDataAndType(uri, "application/pdf");
        base.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        base.addCategory(Intent.CATEGORY_DEFAULT);
        return base ;
    }

    /**
     * Gives true for one or more matching activities, so a single viewer suffices. A null context
     * gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent pdfBaseIntent = getBasePDFIntent(uri);

            // MATCH_DEFAULT_ONLY returns only activities with CATEGORY_DEFAULT, matching what
            // startActivity can launch implicitly.
            List<ResolveInfo> pdfInfoList = context.getPackageManager().queryIntentActivities(pdfBaseIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (pdfInfoList == null || pdfInfoList.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Tolerates null because a stream may never have been opened. A failed close is only logged,
     * so the copy's result stands.
     */
    private void close(Closeable closeable) {
        if (closeable == null)
            return;

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * True when the folder exists or mkdirs creates it. Only runIntent's gate depends on it; the
     * copied file is placed directly in getFilesDir.
     */
    private boolean createActivityFolder(Context context) {
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf71108");
        if (activityFolder.exists())
            return true;
        if (activityFolder.mkdirs())
            return true;
        else
            return false;
    }

    private boolean createProviderFile(Context context, String filename, File targetFile) {
        // The old copy is removed first so each run writes a new file.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Opening a missing asset throws IOException, which is caught and reported as false.
            inputStream = context.getAssets().open(filename);
            outputStream = new FileOutputStream(targetFile);
            byte[] buff = new byte[1024];
            int len;
            // Stops when read returns -1. Writing just len bytes keeps the last partial chunk
            // exact: 1500 bytes go out as 1024, then 476.
            while ((len = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path; the helper skips whichever stream is still null.
            close(inputStream);
            close(outputStream);
        }
    }

    /**
     * Tries the fixed reader package directly. If it is not installed, it prompts about opening
     * its store listing.
     */
    void openUsingAdobe(Context context, Uri uri) {
        // Only the case where both arguments are null returns early.
        if (context == null && uri == null) {
            return;
        }
        Intent adobeIntent = getBasePDFIntent(uri);
        adobeIntent.setPackage("com.adobe.reader");
        // addFlags keeps the existing flag bits and adds the read grant. Calling it after
        // setPackage gives the same intent as calling it before.
        adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(adobeIntent);
        } catch (ActivityNotFoundException ex) {
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // StoreLauncher picks the store: the first check wins, then the
                                // second, else the default market. Each openStore call receives an
                                // app URI and a web URL.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context,"amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreLauncher.isSamsungStore()) {
                                    String url = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreLauncher.openStore(context,"market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // cancel behaves like a back press on this cancelable dialog.
                            public final void onClick(final DialogInterface dialog, final int which) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            } catch (ActivityNotFoundException ext) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts whichever viewer resolves the intent. If none does, control passes to openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, uri);
        }
    }

    /**
     * Entry point; every call copies the asset again and starts a fresh view activity.
     */
    public void runIntent(Context context) {
        String filename = context.getApplicationContext().getResources().getString(R.string.Pdf71108_pdf);
        // if the filename is empty, do not try to run anything
        if ("".equals(filename)) {
            return;
        }

        // create the activity directory on the internal storage and only run if it exists
        if (createActivityFolder(context)) {
            File targetFile = new File(context.getFilesDir(), filename);
            //copy the file from the assets folder to the internal storage
            boolean copied = createProviderFile(context, filename, targetFile);
            if (copied) {
                // The authority must name a manifest provider whose configured paths include
                // targetFile; otherwise getUriForFile throws IllegalArgumentException.
                Uri targetUri = FileProvider.getUriForFile(context,"com.mivorio.dev403604.app1024675", targetFile);
                // Any resolvable viewer takes the implicit launch. With none, the pinned reader
                // path goes to its store prompt.
                if (isMoreThanOnePDFReaderInstalled(context, targetUri)) {
                    openUsingGenericViewer(context, targetUri);
                } else {
                    openUsingAdobe(context, targetUri);
                }
            }
        }
    }
}
