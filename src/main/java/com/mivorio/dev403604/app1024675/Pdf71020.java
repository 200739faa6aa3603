/*
 * Shows a PDF that is bundled in the assets using an external viewer. runIntent gets the asset
 * name from a string resource, ensures a folder exists under the internal files directory, copies
 * the asset into the files directory and exposes that file as a content URI through FileProvider.
 * It then queries the package manager for activities that VIEW application/pdf: when any match, a
 * generic intent with a read grant is started, and otherwise the intent is limited to one fixed
 * viewer package. If no activity takes that targeted intent, a dialog offers to open the package's
 * store page through StoreLauncher.
 */
package com.mivorio.dev403604.app1024675;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class Pdf71020 {

    // Copies the bundled asset into app storage so it can be shared through the FileProvider.
    private boolean createProviderFile(Context context, String assetName, File dstFile) {
        // Each run deletes the previous copy; FileOutputStream also truncates an existing file, so
        // the copy starts empty even if the delete fails.
        if (dstFile.exists()) {
            dstFile.delete();
        }
        // Both streams begin as null so the finally block closes only those that were actually
        // opened; close ignores nulls.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(dstFile);
            // The loop copies 1 KB at a time until read returns -1 at end of stream; a 3000-byte
            // asset becomes writes of 1024, 1024 and 952 bytes.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // The finally block runs after this return, so both streams are closed before the file
            // is shared.
            return true;
        } catch (IOException ex) {
            // Failing to open the asset or write the file is logged and turned into false, which
            // makes runIntent stop without opening a viewer.
            ex.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private boolean createActivityFolder(Context context) {
        // The folder carries the class name and sits under getFilesDir; the PDF itself is written
        // straight into getFilesDir by runIntent.
        File dstFolder = new File(context.getFilesDir() + File.separator + "Pdf71020");
        // mkdirs runs only when the folder does not exist yet; false means it could not be made,
        // and runIntent then stops.
        if (dstFolder.exists() || dstFolder.mkdirs()) {
            return true;
        }
        return false;
    }

    /**
     * Close errors are logged and swallowed so that closing the input stream can fail without
     * keeping the output stream open.
     */
    private void close(Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * VIEW intent for the PDF URI without flags; it serves the handler query and the targeted
     * launch, which adds the read grant on its own.
     */
    private Intent getBasePDFIntent(Uri filePath) {
        Intent pdfIntent = new Intent("android.intent.action.VIEW");
        pdfIntent.setDataAndType(filePath, "application/pdf");
        pdfIntent.addCategory("android.intent.category.DEFAULT");
        return pdfIntent;
    }

    /**
     * Matches getBasePDFIntent in action, data, type and category, and adds the read grant so any
     * handler the system picks can read the URI.
     */
    private Intent getDataAndTypePDFIntent(Uri filePath) {
        Intent pdfIntent = new Intent("android.intent.action.VIEW");
        pdfIntent.setDataAndType(filePath, "application/pdf");
        // This flag is the read grant, giving the receiving viewer read access to the
        // content URI; setFlags overwrites earlier flags.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory("android.intent.category.DEFAULT");
        return pdfIntent;
    }

    /**
     * True as soon as at least one activity handles the PDF view intent, not only when several do;
     * a null context gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri filePath) {
        if (context != null) {
            Intent intent = getBasePDFIntent(filePath);
            // 65536 is the value of PackageManager.MATCH_DEFAULT_ONLY, which counts only
            // activities accepting the DEFAULT category, as startActivity needs.
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 65536);
            if (activities != null && !activities.isEmpty()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Aims the view intent at one fixed viewer package; when that package is missing,
     * startActivity throws ActivityNotFoundException and the user is offered its store page.
     */
    void openUsingAdobe(final Context context, Uri filePath) {
        if (context != null || filePath != null) {
            Intent intent = getBasePDFIntent(filePath);
            intent.setPackage("com.adobe.reader");
            // addFlags adds the read grant while keeping existing flags; the viewer needs it to
            // open the FileProvider content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // StoreLauncher picks the store; every branch passes an app link and a
                            // web link for the same package, with the second branch taking its app
                            // link from getSamsungStoreUri and a PDF search page as web link.
                            if (StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                        "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreLauncher.isSamsungStore()) {
                                StoreLauncher.openStore(context, StoreLauncher.getSamsungStoreUri("com.adobe.reader"),
                                        "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                        "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Choosing no just dismisses the dialog, and no viewer is started.
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                } catch (ActivityNotFoundException ex) {
                    // Shows the market_not_installed message if ActivityNotFoundException is
                    // thrown while the dialog is built or shown.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Leaves the choice of PDF handler to the system; when none resolves, it falls back to
     * openUsingAdobe, which targets the fixed package and may show the store dialog.
     */
    void openUsingGenericViewer(Context context, Uri filePath) {
        if (context != null || filePath != null) {
            Intent intent = getDataAndTypePDFIntent(filePath);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, filePath);
            }
        }
    }

    public void runIntent(Context context) {
        // This resource value is both the asset path and the file name in getFilesDir; an empty
        // value ends the run.
        String pdfFile = context.getApplicationContext().getResources().getString(R.string.Pdf71020_pdf);
        if (!pdfFile.isEmpty() && createActivityFolder(context)) {
            File dstFile = new File(context.getFilesDir(), pdfFile);
            if (createProviderFile(context, pdfFile, dstFile)) {
                // The authority has to match a FileProvider in the manifest whose paths include
                // getFilesDir, otherwise getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", dstFile);
                // Because the check is true whenever a handler exists, the generic path runs then,
                // and the targeted path runs only when nothing resolved.
                if (isMoreThanOnePDFReaderInstalled(context, uri)) {
                    openUsingGenericViewer(context, uri);
                } else {
                    openUsingAdobe(context, uri);
                }
            }
        }
    }
}
