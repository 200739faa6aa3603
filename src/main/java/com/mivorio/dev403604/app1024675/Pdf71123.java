/*
 * Copies a PDF bundled in the app's assets into internal storage and opens it in an external
 * viewer through a FileProvider content URI. runIntent drives the flow: it reads the asset name
 * from a string resource, makes sure a folder exists, copies the asset, then asks the
 * PackageManager for PDF viewers. If a viewer matches, it gets a generic VIEW intent. If none
 * matches, or that launch fails, an intent pinned to one viewer package is tried, and when that
 * package is missing a dialog offers a store page through StoreLauncher.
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

public class Pdf71123 {

    /**
     * Close the given Closable.
     *
     * @param closeable Closable to close.
     */
    private void close(Closeable closeable){
        // A null argument is accepted so the finally block in createProviderFile can pass a stream
        // that was never opened, as when the asset open throws before the output stream exists.
        if(closeable == null){
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Create the activity folder in files directory.
     */
    private boolean createActivityFolder(Context context){
        // Resolves to <filesDir>/Pdf71123. In runIntent this folder only gates the copy, which
        // writes into the files directory itself and not into this folder.
        final File activityDir = new File(context.getFilesDir() + File.separator + "Pdf71123");
        return activityDir.exists() || activityDir.mkdirs();
    }

    /**
     * Returns true only when the whole asset was copied. Any IOException from opening, reading or
     * writing returns false, and by then any earlier copy of the file is already deleted.
     */
    private boolean createProviderFile(Context context, String assetName, File file){
        // Delete existing file.
        if(file.exists()){
            file.delete();
        }

        // Copy the asset into the file.
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = context.getAssets().open(assetName);
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int bytesRead;

            // read returns -1 at end of stream, which ends the loop; a 2500-byte asset is written
            // as 1024, 1024, then 452 bytes.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // This runs on success and on failure, so the false from the catch block is returned
            // only after both streams are closed.
            close(inputStream);
            close(outputStream);
        }

        return true;
    }

    private Intent getBasePDFIntent(final Uri uriPdf){
        // Build a VIEW intent for the PDF.
        final Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.setDataAndType(uriPdf, "application/pdf");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return mIntent;
    }

    private Intent getDataAndTypePDFIntent(final Uri uriPdf){
        Intent intent = getBasePDFIntent(uriPdf);
        // setFlags replaces any existing flags with the read grant alone, which lets the chosen
        // viewer open the content URI issued for this app-private file.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Returns true as soon as one activity matches a VIEW intent for application/pdf. Returns
     * false when the context is null or nothing matches; how many apps matched is ignored.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, final Uri uriPdf){
        boolean state = false;
        if(context != null){
            // Perform a query to the PackageManager.
            final PackageManager packageManager = context.getPackageManager();
            final Intent mIntent = getBasePDFIntent(uriPdf);
            final List<ResolveInfo> lstReaders = packageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if(lstReaders != null && !lstReaders.isEmpty()){
                state = true;
            }
        }
        return state;
    }

    void openUsingAdobe(final Context context, final Uri uriPdf){
        if(context == null && uriPdf == null){
            return;
        }

        final Intent mIntent = getBasePDFIntent(uriPdf);
        // setPackage limits resolution to that package, so startActivity throws
        // ActivityNotFoundException when it is absent instead of resolving elsewhere.
        mIntent.setPackage("com.adobe.reader");
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try{
            context.startActivity(mIntent);
        }
        catch(ActivityNotFoundException ex){
            try{
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(context);

                alertBuilder.setTitle("Adobe Reader");
                alertBuilder.setCancelable(true);
                alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialog, int id){
                        // The store is picked in order (first StoreLauncher check, then the
                        // second, else the default), and each branch passes two URIs to openStore.
                        if(StoreLauncher.isAmazonStore()){
                            StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        }
                        else if(StoreLauncher.isSamsungStore()){
                            String uri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                            StoreLauncher.openStore(context, uri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        }
                        else{
                            StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                });
                alertBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                });

                alertBuilder.create().show();
            }
            catch(ActivityNotFoundException exMarket){
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Any PDF viewer is tried first, and the package-targeted method on this class is the fallback
     * when no activity accepts the intent.
     */
    void openUsingGenericViewer(final Context context, final Uri uriPdf){
        if(context == null && uriPdf == null){
            return;
        }

        // Open external PDF viewer.
        final Intent mIntent = getDataAndTypePDFIntent(uriPdf);
        try{
            context.startActivity(mIntent);
        }
        catch(ActivityNotFoundException ex){
            openUsingAdobe(context, uriPdf);
        }
    }

    public void runIntent(Context context) {
        // Get the PDF file name.
        final String pdfFileName = context.getApplicationContext().getResources().getString(R.string.Pdf71123_pdf);
        // Check that the PDF file name is not empty.
        if (!pdfFileName.equals("")) {
            // Create the activity folder.
            if (createActivityFolder(context)) {
                // The resource string is both the asset path and the file name, so a value
                // "guide.pdf" copies assets/guide.pdf to <filesDir>/guide.pdf. Below,
                // getUriForFile needs that authority to match a provider declared in the manifest,
                // and it throws IllegalArgumentException, uncaught here, when the file is outside
                // the provider's configured paths.
                final File pdfFile = new File(context.getFilesDir(), pdfFileName);
                // Check if the provider file was properly created.
                if (createProviderFile(context, pdfFileName, pdfFile)) {
                    // Get the filename URI.
                    final Uri uriPdf = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", pdfFile);
                    // A matching viewer gets the generic intent. With none, the package-targeted
                    // intent is tried directly, which ends in the store dialog if that package is
                    // missing.
                    if (isMoreThanOnePDFReaderInstalled(context, uriPdf)) {
                        openUsingGenericViewer(context, uriPdf);
                    }
                    else{
                        openUsingAdobe(context, uriPdf);
                    }
                }
            }
        }
    }
}
