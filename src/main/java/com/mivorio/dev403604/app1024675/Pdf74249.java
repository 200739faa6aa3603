/*
 * Copies the PDF asset named by the Pdf74249_pdf string resource into internal storage and opens
 * it in a viewer. runIntent runs the steps in order: ensure the Pdf74249 folder exists, copy the
 * asset, turn the file into a FileProvider content URI, then ask the package manager for PDF
 * viewers. When a viewer is found, an unrestricted view intent is sent. Otherwise openUsingAdobe
 * targets one fixed reader package and, if it is missing, shows a dialog that leads to an app
 * store through StoreLauncher.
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

public class Pdf74249 {

    /**
     * Closes the given stream unless it is null, and logs an IOException so the second close in
     * createProviderFile's finally block still runs.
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
     * Makes sure filesDir/Pdf74249 exists; true if it was there already or mkdirs succeeded, and
     * runIntent stops on false.
     */
    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf74249");
        return folder.exists() ? true : folder.mkdirs();
    }

    /**
     * Writes the named asset into providerFile and returns true only after a complete copy with no
     * IOException.
     */
    private boolean createProviderFile(Context context, String assetName, File providerFile) {
        if (providerFile.exists()) {
            // Any earlier copy is removed so that each call writes the file from scratch.
            providerFile.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        boolean retVal = false;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(providerFile);
            // Data moves in reads of up to 1024 bytes; a 1500-byte asset, for example, may come as
            // 1024 and 476 bytes before read signals end of stream with -1.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Only a loop that finishes normally sets this; an exception anywhere above leaves the
            // result false.
            retVal = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are released whether the copy worked or not, and close skips the ones
            // still null.
            close(in);
            close(out);
        }

        return retVal;
    }

    /**
     * Intent used for the MATCH_DEFAULT_ONLY query, so it carries the default category; it has no
     * grant flag.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // Replacing the flags with the read grant lets the chosen app read the FileProvider URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Gives true when at least one activity resolves the PDF view intent, and false for a null
     * context or a null or empty result.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        boolean result = false;

        if (context != null) {
            Intent testIntent = getBasePDFIntent(uri);
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
            result = (list == null || list.isEmpty() ? false : true);
        }

        return result;
    }

    /**
     * context is declared final for capture by the anonymous positive-button listener.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            // use Adobe
            Intent intent = getDataAndTypePDFIntent(uri);
            // The read grant is already set by getDataAndTypePDFIntent; fixing the package makes
            // startActivity throw ActivityNotFoundException when that package is absent, which
            // leads to the prompt.
            intent.setPackage("com.adobe.reader");

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Adobe Acrobat Reader is NOT installed. Prompt for installing it
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    // Confirming runs StoreLauncher's two store checks in order and uses the last
                    // branch otherwise; each openStore call receives an app-store URI and a web
                    // fallback URL.
                    builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                        "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreLauncher.isSamsungStore()) {
                                String storeUrl = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, storeUrl, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                        "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Choosing no just cancels the dialog without opening anything.
                            dialog.cancel();
                        }
                    });

                    builder.create().show();
                } catch (ActivityNotFoundException e) {
                    // Handles an ActivityNotFoundException raised while the dialog is being
                    // created or shown.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Any installed PDF viewer may take this intent; a failed start falls back to openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // No PDF application installed, try the Adobe Reader
                openUsingAdobe(context, uri);
            }
        }
    }

    /**
     * Entry point; all work, the file copy included, runs synchronously on the caller's thread.
     */
    public void runIntent(Context context) {
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf74249_pdf);
        // An empty resource string or a failed folder creation ends the method without action.
        if (!"".equals(fileName) && createActivityFolder(context)) {
            // The copy lives directly under filesDir, named after the resource string.
            File providerFile = new File(context.getFilesDir(), fileName);
            if (createProviderFile(context, fileName, providerFile)) {
                // This authority needs a matching FileProvider in the manifest whose paths cover
                // providerFile; otherwise getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", providerFile);
                // Any resolved activity selects the unrestricted viewer; none sends the URI
                // straight to the single-package path.
                if (isMoreThanOnePDFReaderInstalled(context, uri))
                    openUsingGenericViewer(context, uri);
                else
                    openUsingAdobe(context, uri);
            }
        }
    }
}
