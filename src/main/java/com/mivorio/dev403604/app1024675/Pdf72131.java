/*
 * Copies one bundled PDF asset into the app's private files directory and has the system display
 * it via a content URI. runIntent sequences the work: it reads the asset path from a string
 * resource, ensures a folder named after this class, copies the asset with createProviderFile and
 * builds a FileProvider URI. The generic view path falls back to openUsingAdobe, which targets a
 * fixed reader package and shows a store dialog when that package is missing. The copy is
 * overwritten each time runIntent runs.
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

public class Pdf72131 {

    /**
     * Nulls are passed over and close errors are just logged, so cleanup in finally cannot throw
     * over the copy result.
     */
    private void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for an existing folder or a successful mkdirs; false makes runIntent quit
     * before any copy.
     */
    private boolean createActivityFolder(Context context) {
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf72131");
        if (activityFolder.exists()){
            return true;
        } else {
            return activityFolder.mkdirs();
        }
    }

    /**
     * Clears any old copy first, then streams the asset into file. The result is true only after
     * reading hits end of stream with no IOException; a failed run may leave a partial file.
     */
    private boolean createProviderFile(Context context, String rawAssetPath, File file) {
        if (file.exists()){
            file.delete();
        }

        boolean success = false;

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(rawAssetPath);
            out = new FileOutputStream(file);
            // A 2048-byte asset fills the buffer twice, giving two 1024-byte writes before read
            // returns -1.
            byte[] buffer = new byte[1024];
            int read;

            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            success = true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }

        return success;
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent pdf = new Intent(Intent.ACTION_VIEW);
        pdf.setDataAndType(uri, "application/pdf");
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        return pdf;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent pdf = new Intent(Intent.ACTION_VIEW);
        pdf.setDataAndType(uri, "application/pdf");
        // Because setFlags overwrites, the read grant is the sole flag; the chosen viewer relies
        // on it to open the content URI.
        pdf.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        return pdf;
    }

    /**
     * Looks up activities accepting the view intent as default handlers; true for a list of one or
     * more, false for a null context, a null list or an empty list.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            final Intent basePDFIntent = getBasePDFIntent(uri);
            final List<ResolveInfo> pdfReaders =
                    context.getPackageManager().queryIntentActivities(basePDFIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return !(pdfReaders == null || pdfReaders.isEmpty());
        } else return false;
    }


    void openUsingAdobe(final Context context, Uri contentUri) {
        if (context == null && contentUri == null) return;

        final Intent intent = getBasePDFIntent(contentUri);
        // Setting the package makes the launch explicit, so a missing package throws
        // ActivityNotFoundException and the dialog is offered.
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                //ask if user wants to download Adobe, if yes send to store, if not do nothing
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
                alt_bld.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // StoreLauncher determines the branch; every branch passes
                                // openStore a store-app link and a web link.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                }else if (StoreLauncher.isSamsungStore()) {
                                    final String storePage = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context, storePage, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                }else {
                                    StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })

                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = alt_bld.create();
                alert.show();

            } catch (ActivityNotFoundException anfe) {
                // Triggered only by failures while building or showing the dialog; the store
                // launches come later in onClick, outside this try.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    void openUsingGenericViewer(Context context, Uri contentUri) {
        if (context == null && contentUri == null) return;

        final Intent pdf = getDataAndTypePDFIntent(contentUri);

        try {
            context.startActivity(pdf);
        } catch (ActivityNotFoundException e) {
            // Without any handler for the generic intent, the fixed-package path runs and may
            // finish with the install dialog.
            openUsingAdobe(context, contentUri);
        }
    }


    public void runIntent(Context context) {
        // context must be non-null, as it is used straight away; an empty resource string stops
        // the run silently, and the path names both the asset and its copy under getFilesDir().
        String rawAssetPath = context.getApplicationContext().getResources().getString(R.string.Pdf72131_pdf);
        if (!rawAssetPath.isEmpty() && createActivityFolder(context)){
            File pdfFile = new File(context.getFilesDir(), rawAssetPath);
            if (createProviderFile(context, rawAssetPath, pdfFile)) {
                // getUriForFile throws IllegalArgumentException if the provider registered for
                // this authority does not include the file's directory.
                final Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", pdfFile);
                // When a viewer resolves, the generic intent is used; when none does, the fixed
                // reader package is launched directly.
                if (isMoreThanOnePDFReaderInstalled(context, uri)) openUsingGenericViewer(context, uri);
                else openUsingAdobe(context, uri);
            }
        }
    }

}
