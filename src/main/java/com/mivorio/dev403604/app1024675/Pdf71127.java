/*
 * Copies a PDF from the app's assets into internal storage and opens it in an outside viewer.
 * runIntent drives the flow. It reads the asset name from a string resource, checks a folder under
 * the files directory, copies the asset, wraps the copy in a FileProvider content URI, and then
 * asks the package manager whether any activity handles a PDF view. If one does, a generic view
 * intent is started. Otherwise, or when that start fails, openUsingAdobe targets one fixed package
 * and, if that package is absent, offers a store page through StoreLauncher. No state is kept
 * between calls.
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

public class Pdf71127 {

    /**
     * Closes a stream that was opened and ignores a null one. A failure on close is only printed,
     * so it never changes the copy's result.
     */
    private void close(Closeable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the folder named after this class already exists or mkdirs() creates it. A
     * false result stops runIntent before any copy is made.
     */
    private boolean createActivityFolder(Context context) {
        File pdfFolder = new File(context.getFilesDir() + File.separator + "Pdf71127");
        if (pdfFolder.exists() || pdfFolder.mkdirs()) {
            return true;
        } else {
            return false;
        }
    }

    // Copies the bundled asset into the given file, replacing any previous copy.
    private boolean createProviderFile(Context context, String filename,
                                       File file) {
        // The old copy is deleted so each run writes the asset afresh. FileOutputStream without
        // append also truncates the file.
        if (file.exists()) {
            file.delete();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The same name serves as the asset path and the output name. If no asset has that
            // name, this throws IOException and the method returns false.
            inputStream = context.getAssets().open(filename);
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks. A 2500-byte asset is written as 1024, 1024 and then 452
            // bytes, after which read returns -1 and the loop ends.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on both success and failure. A stream that is still null, such as the output
            // when the asset failed to open, is skipped.
            close(inputStream);
            close(outputStream);
        }
    }

    private Intent getBasePDFIntent(Uri path) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri path) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        // setFlags replaces all flags with the read grant, so the viewer can read the content URI
        // without file access.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    // True when at least one activity can handle the PDF view intent.
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri path) {
        // Only activities matching CATEGORY_DEFAULT are counted. A null context gives false.
        boolean isMore = false;
        if (context != null) {
            final Intent intent = getBasePDFIntent(path);
            final PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            isMore = list != null && !list.isEmpty();
        }
        return isMore;
    }

    void openUsingAdobe(final Context context, Uri path) {
        if (context != null && path != null) {
            final Intent pdfIntent = getBasePDFIntent(path);
            // Pinning the package restricts resolution to that one app. If it is not installed,
            // startActivity throws, and a yes/no dialog is shown.
            pdfIntent.setPackage("com.adobe.reader");
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                            context);
                    builder.setTitle("Adobe Reader")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // StoreLauncher picks the store branch. Each branch passes an
                                    // app-store URI and a web fallback to openStore.
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String SAMSUNGSTORE_URL = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, SAMSUNGSTORE_URL, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                } catch (ActivityNotFoundException e2) {
                    // Shown only if ActivityNotFoundException is thrown while the dialog is built
                    // or shown.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    void openUsingGenericViewer(final Context context, Uri path) {
        if (context != null && path != null) {
            final Intent pdfIntent = getDataAndTypePDFIntent(path);
            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                // Any failure to start a general viewer falls through to the fixed-package path.
                openUsingAdobe(context, path);
            }
        }
    }

    public void runIntent(Context context) {
        String filename = context.getApplicationContext().getResources()
                .getString(R.string.Pdf71127_pdf);
        // An empty resource string or a folder that cannot be made ends the call without any
        // message.
        if (!"".equals(filename) && createActivityFolder(context)) {
            File file = new File(context.getFilesDir(), filename);
            if (createProviderFile(context, filename, file)) {
                // The authority must match a FileProvider declared in the manifest, and the file
                // must sit under one of its paths. Otherwise getUriForFile throws
                // IllegalArgumentException, which is not caught here.
                Uri path = FileProvider.getUriForFile(context,
                        "com.mivorio.dev403604.app1024675",
                        file);
                // With at least one handler the generic viewer is tried. With none, the call goes
                // straight to the fixed package.
                if (isMoreThanOnePDFReaderInstalled(context, path)) {
                    openUsingGenericViewer(context, path);
                } else {
                    openUsingAdobe(context, path);
                }
            }
        }
    }

}
