/*
 * Copies a PDF asset, named by a string resource, into internal storage and opens it in an
 * external viewer through a FileProvider content URI. runIntent runs the steps in order: folder
 * check, asset copy, URI creation, then a package query that selects the viewer path. The generic
 * path falls back to the package-pinned path when no activity accepts its intent. The pinned path
 * presents a store dialog when its package is absent. No fields are kept, and each call uses only
 * the Context it receives.
 */
package com.mivorio.dev403604.app1024675;

import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Pdf71160 {

    /**
     * Null is accepted because either stream may never have been opened; a close failure is only
     * printed, so it cannot replace the copy result.
     */
    private void close(Closeable closeable) {
        if (closeable == null){
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if the per-class folder already exists or mkdirs creates it; false ends
     * runIntent before any copy is made.
     */
    private boolean createActivityFolder(Context context) {
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf71160");
        boolean activityFolderHasBeenCreated = true;
        if (!activityFolder.exists()) {
            // activity folder does not exist yet
            activityFolderHasBeenCreated = activityFolder.mkdirs();
        }
        return activityFolderHasBeenCreated;
    }

    /**
     * Deletes any earlier copy, then streams the asset into pdfFile. The result is true only if
     * the loop ends without an IOException, so a missing asset or an unwritable target yields
     * false and runIntent goes no further.
     */
    private boolean createProviderFile(Context context, String pdfName, File pdfFile) {
        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        boolean providerFileHasBeenCreated = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open(pdfName);
            outputStream = new FileOutputStream(pdfFile);
            byte[] pdfToCopy = new byte[1024];
            int length;
            // read returns -1 at end of stream; for example, a 2500-byte asset is written as
            // chunks of 1024, 1024 and 452 bytes.
            while ((length = inputStream.read(pdfToCopy)) > 0) {
                outputStream.write(pdfToCopy, 0, length);
            }
            providerFileHasBeenCreated = true;
        } catch(IOException providerFileNotCreated) {
            providerFileNotCreated.printStackTrace();
        } finally {
            close(inputStream);
            close(outputStream);
        }

        return providerFileHasBeenCreated;
    }

    private Intent getBasePDFIntent(Uri providerFileUri) {
        Intent basePDFIntent = new Intent(Intent.ACTION_VIEW);
        basePDFIntent.setDataAndType(providerFileUri, "application/pdf");
        basePDFIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return basePDFIntent;
    }

    /**
     * Same as the base intent plus FLAG_GRANT_READ_URI_PERMISSION, letting the viewer read the
     * content URI; setFlags overwrites any flags already present instead of adding to them.
     */
    private Intent getDataAndTypePDFIntent(Uri providerFileUri) {
        Intent alignedPDFIntent = new Intent(Intent.ACTION_VIEW);
        alignedPDFIntent.setDataAndType(providerFileUri, "application/pdf");
        alignedPDFIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        alignedPDFIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return alignedPDFIntent;
    }

    /**
     * Lists the activities accepting the base PDF intent under MATCH_DEFAULT_ONLY, meaning those
     * an implicit start can reach. Returns true when at least one is listed, and false for a null
     * Context, a null list or an empty list.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri providerFileUri) {
        boolean isMoreThanOnePDFReaderInstalled = false;
        if (context != null) {
            Intent basePdfIntent = getBasePDFIntent(providerFileUri);
            List<ResolveInfo> pdfHandlers = context.getPackageManager().queryIntentActivities(
                    basePdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            isMoreThanOnePDFReaderInstalled = pdfHandlers != null && !pdfHandlers.isEmpty();
        }

        return isMoreThanOnePDFReaderInstalled;
    }

    /**
     * Restricts the intent to one package and grants URI read access. When that package is absent,
     * startActivity throws ActivityNotFoundException and a cancelable yes/no dialog offers its
     * store page.
     */
    void openUsingAdobe(final Context context, Uri providerFileUri) {
        if (context == null && providerFileUri == null) return;

        final Intent basePDFIntent = getBasePDFIntent(providerFileUri);
        basePDFIntent.setPackage("com.adobe.reader");
        basePDFIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(basePDFIntent);
        } catch (ActivityNotFoundException adobePDFReaderNotInstalled) {
            // suggest to install Adobe PDF Reader
            try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(
                                    android.content.DialogInterface dialog, int id) {
                                // The store checks are evaluated in order and the first match
                                // wins, with the last branch as the default. Each openStore call
                                // receives a store-scheme URI followed by a web URL.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context, "amzn://apps/android?p="
                                            + "com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p="
                                            + "com.adobe.reader");
                                } else if (StoreLauncher.isSamsungStore()) {
                                    final String samsungAppId =
                                            StoreLauncher.getSamsungStoreUri("com.adobe.reader");

                                    StoreLauncher.openStore(context, samsungAppId,
                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreLauncher.openStore(context, "market://details?id="
                                            + "com.adobe.reader", "https://play.google.com/store/apps/details?id="
                                            + "com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            } catch (ActivityNotFoundException marketNotInstalled) {
                // tell the user that no app store is installed
                Toast.makeText(context, R.string.market_not_installed,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lets any installed viewer take the PDF; if none accepts it, the same URI goes to
     * openUsingAdobe, so the pinned-package path and its install prompt still run.
     */
    void openUsingGenericViewer(Context context, Uri providerFileUri) {
        if (context == null && providerFileUri == null) return;

        Intent alignedPDFIntent = getDataAndTypePDFIntent(providerFileUri);
        try {
            context.startActivity(alignedPDFIntent);
        } catch (ActivityNotFoundException noPDFReaderInstalled) {
            // fall back to Adobe Reader
            openUsingAdobe(context, providerFileUri);
        }
    }

    /**
     * Reads the asset name through the application context and returns silently when the name is
     * empty, the folder can't be made, or the copy fails.
     */
    public void runIntent(Context context) {
        String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf71160_pdf);
            if (!"".equals(pdfName) && createActivityFolder(context)) {
                File pdfFile = new File(context.getFilesDir(), pdfName);
                if (createProviderFile(context, pdfName, pdfFile)) {
                    // getUriForFile throws IllegalArgumentException, which is not caught here,
                    // unless a provider with this authority covers the files directory.
                    Uri providerFileUri = FileProvider.getUriForFile(context,
                            "com.mivorio.dev403604.app1024675", pdfFile);
                    // At least one matching handler picks the generic intent; no handlers sends
                    // the URI straight to the pinned package.
                    if (isMoreThanOnePDFReaderInstalled(context, providerFileUri)) {
                        openUsingGenericViewer(context, providerFileUri);
                    } else {
                        openUsingAdobe(context, providerFileUri);
                    }
                }
            }
    }
}
