/*
 * Extracts a PDF asset, whose file name is a string resource, to internal storage and asks the
 * system to display it. runIntent walks through the steps and stops at any failure: ensure a
 * folder, recreate the file from the asset, derive a FileProvider content URI, and check for PDF
 * viewers. When one exists, openUsingGenericViewer starts a view intent with a read grant.
 * Otherwise, or if that start fails, openUsingAdobe targets one fixed package; if that package is
 * absent, it brings up a dialog that can launch a store page through StoreLauncher.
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

public class Pdf71061 {

    /**
     * Returns true when the folder exists or mkdirs creates it, and false only if it is missing
     * and cannot be created, so runIntent goes no further.
     */
    private boolean createActivityFolder(Context context){
        boolean bReturn = false;
        File temp_dir = new File(context.getFilesDir() + File.separator + "Pdf71061");
        if(temp_dir.exists()){
            bReturn = true;
        }
        else{
            if(temp_dir.mkdirs()){
                bReturn = true;
            }
        }
        return bReturn;
    }

    /**
     * Gives true only when the entire asset is copied; an IOException is printed and gives false,
     * and runIntent then skips building a URI.
     */
    private boolean createProviderFile(Context context, String filename, File outfile){
        boolean bReturn = false;

        InputStream in = null;
        OutputStream out = null;
        try{
            // Remove any old version of this file
            if(outfile.exists()){
                outfile.delete();
            }
            // Copy new file to folder
            in = context.getAssets().open(filename);
            out = new FileOutputStream(outfile);
            // Each pass writes up to 1024 bytes until read reports end of stream; a 2048-byte
            // asset, for example, needs exactly two writes of 1024.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            bReturn = true;
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            // Closing in finally frees both streams in every outcome; close skips null, covering
            // an asset open that fails before out is set.
            close(in);
            close(out);
        }
        return bReturn;
    }

    /**
     * Any IOException from close is printed and dropped, so the finally block cannot throw over
     * the returned flag.
     */
    private void close(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // The read grant is the only flag, and it lets the viewer read the FileProvider content
        // URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * Returns true if at least one activity handles a default-category PDF view of this URI;
     * returns false for a null context or a null or empty list.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);

            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return !(resolveInfoList == null || resolveInfoList.isEmpty());
        }
        return false;
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent pdfIntent = getBasePDFIntent(uri);
            // Once the package is set, startActivity throws ActivityNotFoundException if it is not
            // installed, and the dialog is shown instead.
            pdfIntent.setPackage("com.adobe.reader");
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader");
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // StoreLauncher's checks select the link; each openStore call receives
                            // a store URI and then a web URL.
                            if (StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreLauncher.isSamsungStore()) {
                                StoreLauncher.openStore(context, StoreLauncher.getSamsungStoreUri("com.adobe.reader"), "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    
                    builder.create().show();
                } catch (ActivityNotFoundException e2) {
                    // Runs only if creating or showing the dialog throws
                    // ActivityNotFoundException.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent outIntent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(outIntent);
            } catch (ActivityNotFoundException e) {
                // No activity took the generic intent, so the fixed-package attempt follows.
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(Context context) {
        String file_to_open = context.getApplicationContext().getResources().getString(R.string.Pdf71061_pdf);
        // An empty resource string means no PDF is set, and the method returns without acting.
        if (!file_to_open.isEmpty()) {
            if(createActivityFolder(context)) {
                File outfile = new File(context.getFilesDir(), file_to_open);
                if (createProviderFile(context, file_to_open, outfile)) {
                    // The authority needs a matching FileProvider whose paths include getFilesDir;
                    // otherwise getUriForFile throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", outfile);
                    if (isMoreThanOnePDFReaderInstalled(context, uri)) {
                        openUsingGenericViewer(context, uri);
                    } else {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }
}
