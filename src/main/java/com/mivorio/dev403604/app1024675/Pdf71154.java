/*
 * Copies a PDF asset, named by the string resource Pdf71154_pdf, into internal storage and hands
 * it to a viewer through a FileProvider content URI. runIntent chains the steps and ends silently
 * at the first failure: it reads the name, makes a folder, copies the asset, builds the URI, then
 * launches. When any activity resolves a PDF view intent, the generic viewer path runs; otherwise
 * the Adobe Reader package is targeted. If Adobe Reader is absent, a dialog offers to open an app
 * store page for it.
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

public class Pdf71154 {

    /**
     * Swallows and logs close failures, so closing one stream in the finally block cannot stop the
     * other from being closed.
     */
    private void close(Closeable closeable) {
        if ( closeable == null ) return;
        try {
            closeable.close();
        }
        catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true if files/Pdf71154 exists or mkdirs created it. Only this boolean matters to
     * runIntent, since the PDF copy goes to the files directory root.
     */
    private boolean createActivityFolder( Context ctx ) {
        File pdf_folder = new File( ctx.getFilesDir() + File.separator + "Pdf71154" );
        if (pdf_folder.exists()) return true;        
        if (pdf_folder.mkdirs()) return true;        
        return false;
    }

    /**
     * Returns true only after the full asset has been written. A missing asset name or any
     * IOException leaves the result false.
     */
    private boolean createProviderFile( Context ctx, String in_file_name, File out_file_path) {
        boolean result = false;
        InputStream input_stream = null;
        OutputStream output_stream = null;

        try{
                if (out_file_path.exists()){
                    out_file_path.delete();
                }

                input_stream = ctx.getAssets().open(in_file_name);
                output_stream = new FileOutputStream( out_file_path );

                byte[] bytes = new byte[1024];
                // Each read reports how many bytes it filled, or -1 at the end, and only those
                // bytes are written. For example, 2500 bytes are copied as 1024, 1024 and 452.
                for ( int i = input_stream.read(bytes); i > 0; i = input_stream.read(bytes) ){
            	     output_stream.write(bytes, 0, i);
                }
                result = true;                
        } catch (IOException e){
            e.printStackTrace();            
        } finally {
            close(input_stream);
            close(output_stream);
        }
        return result;    	
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Sets FLAG_GRANT_READ_URI_PERMISSION so the receiving viewer can read the content URI.
     * setFlags overwrites any existing flags.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

	/**
	 * Returns true as soon as one activity can view the PDF URI. It returns false for a null
	 * context or a null or empty result list.
	 */
	boolean isMoreThanOnePDFReaderInstalled(Context ctx, Uri uri) {
        if (ctx == null) return false;
        boolean has_pdf_reader = false;
        Intent intent = getBasePDFIntent(uri);
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> pdf_readers = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    if (pdf_readers != null){
            has_pdf_reader = !pdf_readers.isEmpty();
        }
        return has_pdf_reader;
    }

    void openUsingAdobe(final Context ctx, Uri uri) {
        if (ctx == null && uri == null) return;
        // Reuses the intent that already grants read access, so only the package pin on the next
        // line is added.
        Intent intent = getDataAndTypePDFIntent(uri);
        // With the package fixed, a missing Adobe Reader raises ActivityNotFoundException, which
        // leads to the install dialog.
        intent.setPackage("com.adobe.reader");
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ctx);
                builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Send the user to the matching app store to install Adobe Reader
                        if (StoreLauncher.isAmazonStore()){
                            StoreLauncher.openStore(ctx, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else {
                            if (StoreLauncher.isSamsungStore()){
                                String storeLink = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(ctx, storeLink, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreLauncher.openStore(ctx, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                         dialog.cancel();
                    }
                });
                builder.create().show();
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    void openUsingGenericViewer(Context ctx, Uri uri) {
        if (ctx == null && uri == null) return;
        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no generic viewer resolves, this falls back to the Adobe path and its store
            // dialog.
            openUsingAdobe(ctx, uri);
        }
    }

    public void runIntent( Context ctx ) {
        // The same string names both the asset to read and the output file in the files directory.
        String file_pdf = ctx.getApplicationContext().getResources().getString(R.string.Pdf71154_pdf);
        if ( !file_pdf.isEmpty() ){
            if ( createActivityFolder(ctx) == true ){
                    File to_open = new File( ctx.getFilesDir(), file_pdf );
                    if ( createProviderFile( ctx, file_pdf, to_open ) == true ){
                        // The authority must belong to a FileProvider of this app whose paths
                        // include the files directory; otherwise getUriForFile throws
                        // IllegalArgumentException.
                        Uri file_to_open = FileProvider.getUriForFile( ctx , "com.mivorio.dev403604.app1024675", to_open);
						if (isMoreThanOnePDFReaderInstalled(ctx, file_to_open) == true) {
                            openUsingGenericViewer(ctx, file_to_open);
                        } else {
                            openUsingAdobe(ctx, file_to_open);
                        }
                    }
            }
        }
    }
}
