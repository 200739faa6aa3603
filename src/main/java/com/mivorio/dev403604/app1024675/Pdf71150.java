/*
 * Makes one PDF asset, chosen by a string resource, available through a FileProvider URI and
 * launches a viewer for it. runIntent sequences every step: fetch the asset name, confirm a
 * class-named folder under the files directory, copy the asset there, build the content URI, then
 * decide which intent to fire. If any default PDF handler is installed, the generic view intent is
 * used. Otherwise an intent for one specific reader package is tried, and a dialog can send the
 * user to an app store. Nothing is stored in fields, so calls are independent.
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

public class Pdf71150 {
    /**
     * Lets the finally block close streams that may still be null; IOExceptions on close are
     * printed and swallowed.
     */
    private void close(Closeable obj) {
        if (obj == null) {
            return;
        }
        try {
            obj.close();
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    /**
     * Succeeds if files/Pdf71150 exists or can be created by mkdirs; failure aborts runIntent. The
     * copy is written directly into getFilesDir(), not inside this folder.
     */
    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf71150");
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Returns true only after a complete copy; an IOException anywhere in open, read or write is
     * printed and turns into false.
     */
    private boolean createProviderFile(Context context, String assetName, File providerFile) {
        // An older copy is removed first, so every run writes a new file.
        if (providerFile.exists()) {
            providerFile.delete();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Read from the asset
            inputStream = context.getAssets().open(assetName);
            // Write to the provider file
            outputStream = new FileOutputStream(providerFile);
            // buffer size
            byte[] buffer = new byte[1024];
            int lengthRead;
            // A return of -1 at end of stream ends the loop; each write covers only the filled
            // part of the buffer, e.g. 1500 bytes are written as 1024 then 476.
            while ((lengthRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, lengthRead);
            }
            // The finally block closes both streams before this value leaves the method.
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            close(inputStream);
            close(outputStream);
        }

        // Reached only via the catch; a partly copied file may stay behind.
        return false;
    }

    /**
     * PDF view intent with the default category and no grant flag; used for the handler query and
     * as the base of the package-specific launch.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * setFlags replaces every flag with the read grant, letting the viewer open the content URI.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * True when queryIntentActivities with MATCH_DEFAULT_ONLY returns a non-empty list; null
     * context or a null or empty list yields false.
     */
    boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri uri) {
        boolean result = false;
        if (context != null) {
            final Intent basePDFIntent = getBasePDFIntent(uri);
            final PackageManager packageManager = context.getPackageManager();
            final List<ResolveInfo> infoList =
                    packageManager.queryIntentActivities(basePDFIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if ( (infoList != null) && (!infoList.isEmpty()) ) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Targets one fixed reader package and adds the read grant. If that package cannot handle it,
     * a cancelable yes/no dialog offers to open a store page for it.
     */
    void openUsingAdobe(final Context context, final Uri uri) {
        // Only the case where both context and uri are null returns early here.
        if ( (context == null) && (uri == null) ) {
            return;
        }

        final Intent intent = getBasePDFIntent(uri);
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException anfe) {
            // ActivityNotFoundException during dialog construction or display is answered with the
            // market_not_installed toast.
            try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder
                        .setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Store choice follows StoreLauncher: isAmazonStore first,
                                // isSamsungStore second, else the default; each call gives
                                // openStore an app-scheme address and an http(s) address.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context,
                                            "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreLauncher.isSamsungStore()) {
                                    final String storeId = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context, storeId,
                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreLauncher.openStore(context,
                                            "market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            } catch (final ActivityNotFoundException anfe2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fires the granted view intent; if no activity handles it, openUsingAdobe takes over.
     */
    void openUsingGenericViewer(final Context context, final Uri uri) {
        if ( (context == null) && (uri == null) ) {
            return;
        }

        final Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException anfe) {
            openUsingAdobe(context, uri);
        }
    }

    public void runIntent(Context mainContext) {
        String pdfAssetName = mainContext.getApplicationContext().getResources().getString(R.string.Pdf71150_pdf);
        // An empty resource value stops the run before any file is touched.
        if ("".equals(pdfAssetName)) {
            return;
        }

        if (!createActivityFolder(mainContext)) {
            return;
        }

        // Copy the pdf asset into the app's files directory
        final File myFile = new File(mainContext.getFilesDir(), pdfAssetName);
        // No copy means nothing to open, so the run ends here.
        if (!createProviderFile(mainContext, pdfAssetName, myFile)) {
            return;
        }

        // The authority must belong to a declared FileProvider whose paths cover getFilesDir();
        // otherwise getUriForFile throws IllegalArgumentException.
        final Uri uri = FileProvider.getUriForFile(mainContext, "com.mivorio.dev403604.app1024675", myFile);
        final boolean isMoreThanOnePDFReaderInstalled = isMoreThanOnePDFReaderInstalled(mainContext, uri);
        // A default handler present means the generic intent; none means the package-specific
        // path, which normally leads to the store dialog.
        if (isMoreThanOnePDFReaderInstalled) {
            openUsingGenericViewer(mainContext, uri);
        } else { // open using specifically Adobe
            openUsingAdobe(mainContext, uri);
        }
    }

}
