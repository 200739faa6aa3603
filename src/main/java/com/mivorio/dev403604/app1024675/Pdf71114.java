/*
 * Copies a bundled PDF asset into the app's internal files directory and asks the system to open
 * it through a FileProvider content URI. The asset is named by a string resource. runIntent drives
 * the whole path, and it needs a non-empty name, a folder check that passes and a complete copy
 * before any viewer is tried. If any activity resolves a PDF view intent, a generic view starts
 * with read permission granted. Otherwise, or if that start fails, the intent is aimed at one
 * fixed package, and when that package is missing a dialog offers a store page for it.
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

public class Pdf71114 {

    /**
     * Returns true when the folder under getFilesDir() already exists or mkdirs() creates it; on
     * false, runIntent stops without a message.
     */
    private boolean createActivityFolder(Context context) {
        final File pdfFolder = new File(context.getFilesDir() + File.separator + "Pdf71114");
        return pdfFolder.exists() || pdfFolder.mkdirs();
    }

    // Copies the bundled asset into the given file, replacing any previous copy.
    private boolean createProviderFile(Context context, String pdfFileName, File pdfFile) {
        // The earlier copy is deleted first, so each call produces a fresh copy taken from the
        // asset.
        if (pdfFile.exists())
            pdfFile.delete();
        InputStream is = null;
        OutputStream os = null;
        boolean result = false;
        try {
            is = context.getAssets().open(pdfFileName);
            os = new FileOutputStream(pdfFile);
            // The copy runs in 1 KB chunks, so a 1,500-byte asset is written as 1024 and then 476
            // bytes; the loop ends when read returns -1.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
            }
            // This is set only after the full copy; any IOException from open, read or write
            // leaves result false.
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed whatever happened, and either may be null if opening failed.
            close(is);
            close(os);
        }
        return result;
    }

    /**
     * Closes an opened stream and logs a close failure instead of rethrowing it, so the copy
     * outcome stays as returned.
     */
    private void close(Closeable stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a view intent with no permission grant; the resolver query uses it unchanged, and
     * openUsingAdobe adds the grant.
     */
    private Intent getBasePDFIntent(Uri fileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * setFlags clears any other flags and sets the read grant, so the viewer can open the content
     * URI.
     */
    private Intent getDataAndTypePDFIntent(Uri fileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // True as soon as at least one installed app can view the PDF.
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri fileUri) {
        if (context != null) {
            // MATCH_DEFAULT_ONLY returns only activities that accept CATEGORY_DEFAULT, the ones
            // reachable by an implicit start.
            Intent intent = getBasePDFIntent(fileUri);
            List<ResolveInfo> appsList = context.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (appsList != null && !appsList.isEmpty())
                return true;
        }
        return false;
    }

    void openUsingAdobe(final Context context, Uri fileUri) {
        if (context == null && fileUri == null)
            return;
        Intent intent = getBasePDFIntent(fileUri);
        // Naming one package makes startActivity throw ActivityNotFoundException when that package
        // is missing.
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            try {
                // Yes opens a store page for the missing package, and No or Back cancels the
                // dialog.
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(context);
                dialog.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, (new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                if (StoreLauncher.isAmazonStore()) {
                                    final String amazonAppStorePackageName = "amzn://apps/android?p=com.adobe.reader";
                                    final String amazonAppStoreUrl = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                                    StoreLauncher.openStore(context, amazonAppStorePackageName, amazonAppStoreUrl);
                                } else if (StoreLauncher.isSamsungStore()) {
                                    final String samsungAppStorePackageName = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    final String samsungAppStoreUrl = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                    StoreLauncher.openStore(context, samsungAppStorePackageName, samsungAppStoreUrl);
                                } else {
                                    final String playStorePackageName = "market://details?id=com.adobe.reader";
                                    final String playStoreUrl = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                                    StoreLauncher.openStore(context, playStorePackageName, playStoreUrl);
                                }
                            }
                        }))
                        .setNegativeButton(android.R.string.no, (new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        }));
                dialog.create().show();
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(context,
                        R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tries any PDF viewer first and falls back to the fixed-package path when no activity takes
     * the intent.
     */
    void openUsingGenericViewer(final Context context, Uri fileUri) {
        if (context == null && fileUri == null)
            return;
        Intent intent = getDataAndTypePDFIntent(fileUri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            openUsingAdobe(context, fileUri);
        }
    }

    /**
     * Each step must succeed for the next to run, and any failure ends the call without feedback.
     */
    public void runIntent(final Context context) {
        String pdfFileName = context.getApplicationContext().getResources().getString(R.string.Pdf71114_pdf);
        // An empty resource string means no PDF is configured, so nothing is copied or opened.
        if (!pdfFileName.isEmpty()) {
            if (createActivityFolder(context)) {
                // The copy lands directly in getFilesDir() under the asset name, not in the folder
                // checked above; for example, help.pdf becomes files/help.pdf.
                File pdfFile = new File(context.getFilesDir(), pdfFileName);
                if (createProviderFile(context, pdfFileName, pdfFile)) {
                    // getUriForFile throws IllegalArgumentException unless this authority matches
                    // a declared FileProvider whose paths cover this file.
                    Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", pdfFile);
                    if (isMoreThanOnePDFReaderInstalled(context, uri))
                        openUsingGenericViewer(context, uri);
                    else
                        openUsingAdobe(context, uri);
                }
            }
        }
    }
}
