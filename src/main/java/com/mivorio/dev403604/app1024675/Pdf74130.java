/*
 * Copies a PDF packaged as an app asset into internal storage and passes it to an outside viewer
 * via a FileProvider content URI. runIntent reads the asset name from a string resource, ensures a
 * folder in the files directory, copies the asset, then queries the package manager for activities
 * that view PDFs. Each missing activity drops one step down a chain: generic viewer, then Adobe
 * Reader, then a dialog pointing to a store page. With no fields, every call relies only on its
 * arguments.
 */
package com.mivorio.dev403604.app1024675;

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

public class Pdf74130 {
    /**
     * Pinning the intent to the Adobe Reader package makes startActivity throw
     * ActivityNotFoundException if that app is not installed, which the catch turns into an
     * install prompt.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if (context == null && uri == null ) {
            return;
        }
        Intent adobeIntent = getBasePDFIntent(uri);
        adobeIntent.setPackage("com.adobe.reader");
        // The viewer needs this read grant to open the FileProvider content URI.
        adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(adobeIntent);
        }
        catch (android.content.ActivityNotFoundException e) {
            try
            {
                new android.support.v7.app.AlertDialog.Builder(context).setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // StoreLauncher checks choose the store in order (Amazon, then
                                // Samsung, else the Play Store), each branch handing over an app
                                // link and a web address.
                                if (StoreLauncher.isAmazonStore()) {
                                    final String url = "amzn://apps/android?p=com.adobe.reader";
                                    final String alt = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                                    StoreLauncher.openStore(context, url, alt);
                                } else if(StoreLauncher.isSamsungStore())  {
                                    final String alt = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                    final String name = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context, name, alt);
                                } else {
                                    final String url = "market://details?id=com.adobe.reader";
                                    final String alt = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                                    StoreLauncher.openStore(context, url, alt);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create()
                        .show();
            } catch (android.content.ActivityNotFoundException market) {
                Toast toast = Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Any registered PDF app gets the first try; if none accepts the intent, openUsingAdobe
     * follows, possibly ending at the store prompt.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null ) {
            return;
        }
        Intent genericViewer = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(genericViewer);
        } catch (android.content.ActivityNotFoundException e) {
            openUsingAdobe(context, uri);
        }
    }

    // True when at least one activity can view PDFs.
    boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri uri) {
        if (context == null) return false;
        Intent baseIntent = getBasePDFIntent(uri);
        // MATCH_DEFAULT_ONLY returns only activities declaring CATEGORY_DEFAULT, matching what
        // startActivity would resolve for this implicit intent; null is handled like an empty
        // list.
        List<ResolveInfo> lri = context.getPackageManager().queryIntentActivities(baseIntent,PackageManager.MATCH_DEFAULT_ONLY);
        return  (lri != null && !lri.isEmpty());
    }

    private Intent getBasePDFIntent(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Succeeds if the subfolder exists already or mkdirs creates it; on false runIntent does
     * nothing further.
     */
    private boolean createActivityFolder(final Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf74130");
        return folder.exists() || folder.mkdirs();
    }

    private boolean createProviderFile(final Context context, final String androAssetName, final File destinationFile) {
        // A previous copy is deleted before writing; a failed delete is harmless because
        // FileOutputStream truncates the file regardless.
        if (destinationFile.exists()) {
            destinationFile.delete();
        }
        boolean isSuccess = true;

        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getAssets().open(androAssetName);
            os = new FileOutputStream(destinationFile);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 once the asset is exhausted, so copying proceeds in chunks of at
            // most 1024 bytes: 2500 bytes go out as 1024, 1024 and 452.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            // An IOException while opening, creating or copying returns false, and runIntent then
            // builds no URI.
            isSuccess = false;
            e.printStackTrace();
        }
         finally {

            close(is);
            close(os);
        }
        return isSuccess;
    }

    private void close(final Closeable closableObject) {
        if (closableObject == null) return ;
        try {
            closableObject.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    public void runIntent(Context context) {
        // The resource value is the asset name and doubles as the output file name in the files
        // directory.
        String pdf = context.getApplicationContext().getResources().getString(R.string.Pdf74130_pdf);

        if (!pdf.isEmpty() && createActivityFolder(context)) {
            File pdffile = new File(context.getFilesDir(), pdf);
            if (createProviderFile(context, pdf, pdffile)) {
                // The authority must equal a FileProvider declared by the app, and the file must
                // sit under its configured paths, or getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", pdffile);
                // If no viewer resolves, the generic attempt is skipped and the Adobe route runs,
                // reaching the store prompt when Adobe Reader is absent as well.
                if (isMoreThanOnePDFReaderInstalled(context, uri)) {
                    openUsingGenericViewer(context, uri);
                } else {
                    openUsingAdobe(context, uri);
                }
            }
        }
    }
}
