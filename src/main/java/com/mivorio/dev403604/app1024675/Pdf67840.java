/*
 * Copies a PDF asset named by a string resource into internal storage and opens it in another app.
 * runIntent drives each step: it ensures a Pdf67840 folder exists, rewrites the file from assets,
 * wraps it in a FileProvider URI, then checks for a matching viewer. It sends a generic view
 * intent when one exists. Otherwise, or if that launch fails, it targets a fixed package and then
 * offers a store dialog.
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

public class Pdf67840 {

    /**
     * Only logs an IOException, so a failed close of the input in the finally block never stops
     * the output from closing.
     */
    private void close(Closeable closeable) {
        if (closeable == null) return;

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private boolean createActivityFolder(Context context) {
        File file = new File(context.getFilesDir() + File.separator+"Pdf67840");
        boolean isDirectoryCreated = false;
        if (!file.exists())
            isDirectoryCreated = file.mkdirs();
        else
            isDirectoryCreated = true;
        return isDirectoryCreated;
    }

	/**
	 * Returns true only when the whole asset was copied; an IOException is logged and gives false.
	 * Any existing file is deleted first, so each run writes a fresh copy.
	 */
	private boolean createProviderFile(Context context, String assetFileName, File file){
		/***** Copy from Assets	*****/
		if(file.exists())
			file.delete();

		InputStream in = null;
		OutputStream out = null;
		try{
			in = context.getAssets().open(assetFileName);
			out = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int size;
			// read gives -1 at end of stream, and only the bytes read are written, so a 2500-byte
			// asset goes out as 1024, 1024 and 452.
			while( (size = in.read(buffer)) > 0){
				out.write(buffer, 0, size);
			}

			return true;
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			close(in);
			close(out);
		}
		
		return false;
	}
	
	
	
	public void runIntent(Context context) {
		String assetFileName = context.getApplicationContext().getResources().getString(R.string.Pdf67840_pdf);
		if (!"".equals(assetFileName))
		{
            
            if (!createActivityFolder(context))
                return;
            
			// The copy goes straight into the files directory under the asset's name, not into the
			// folder made above.
			File filePdf = new File(context.getFilesDir(), assetFileName);
			
			boolean isFileCreated = true;
			isFileCreated = createProviderFile(context, assetFileName, filePdf);
			if(!isFileCreated)
				return;

			// The authority must match a manifest FileProvider whose paths cover this file, or
			// getUriForFile throws IllegalArgumentException.
			Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", filePdf);
			
			boolean isOnePDFReaderInstalled = isMoreThanOnePDFReaderInstalled(context, uri);
			if(isOnePDFReaderInstalled)
			{
				openUsingGenericViewer(context, uri);
			}
			else
			{
				openUsingAdobe(context, uri);
			}
		}
	}
	/**
	 * No permission grant here: the resolver query needs none, and openUsingAdobe adds its own.
	 */
	private Intent getBasePDFIntent(Uri uri){
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(uri, "application/pdf");
		pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return pdfIntent;
	}
	
	/**
	 * setFlags replaces all flags with the read grant so the chosen viewer can open this content
	 * URI.
	 */
	private Intent getDataAndTypePDFIntent(Uri uri){
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(uri, "application/pdf");
		pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return pdfIntent;
	}

	/**
	 * Returns true when MATCH_DEFAULT_ONLY finds one or more activities for the base intent; a
	 * null context gives false.
	 */
	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri){
		if(context != null){
			Intent pdfIntent = getBasePDFIntent(uri);
			List<ResolveInfo> resolvers = context.getPackageManager().queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
			return resolvers!=null && !resolvers.isEmpty();
		}
		return false;
	}

	void openUsingAdobe(Context context, Uri uri){
		if(context != null || uri != null){
			Intent pdfIntent = getBasePDFIntent(uri);
			pdfIntent.setPackage("com.adobe.reader");
			pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try{
				context.startActivity(pdfIntent);
			}catch(ActivityNotFoundException ae){
				try{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Picks the store through StoreLauncher's checks in order, with the
							// last branch as the default; the local uri below shadows the method
							// parameter.
							if(StoreLauncher.isAmazonStore())
								StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
										"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
							else if(StoreLauncher.isSamsungStore()){
								String uri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
								StoreLauncher.openStore(context, uri,
										"http://www.samsungapps.com/topApps/search.as?q=PDF");
							}else
								StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
										"https://play.google.com/store/apps/details?id=com.adobe.reader");
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
				}catch(ActivityNotFoundException exception){
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * When no activity takes the intent, falls back to openUsingAdobe, so the store dialog is the
	 * last resort.
	 */
	void openUsingGenericViewer(Context context, Uri uri){
		if(context != null || uri != null){
			Intent pdfIntent = getDataAndTypePDFIntent(uri);
			try{
				context.startActivity(pdfIntent);
			}catch(ActivityNotFoundException ae){
				openUsingAdobe(context, uri);
			}
		}
	}

}
