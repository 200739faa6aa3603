/*
 * Copies a PDF asset into the app's files directory and opens it in a viewer. runIntent reads the
 * asset name from a string resource, copies the asset, wraps the copy in a FileProvider content
 * URI and queries PackageManager. If a viewer matches, it tries a generic view intent, which falls
 * back to openUsingAdobe. openUsingAdobe falls back to a dialog that routes through StoreLauncher.
 * No state is kept between calls.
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

/*
 * Copies a PDF bundled in the assets folder to internal storage and opens it with an installed
 * PDF viewer. Falls back to Adobe Reader and, if that is missing, offers to open its store page.
 */
public class Pdf71137 {

	/**
	 * Accepts null so the finally block in createProviderFile can close streams that were never
	 * opened.
	 */
	private void close(Closeable resource){
		if (resource == null) return;
		try {
			resource.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean createActivityFolder(Context context){
		File activityDir = new File(context.getFilesDir() + File.separator + "Pdf71137");
		// True if the Pdf71137 folder already exists or mkdirs() creates it, so a false result
		// stops runIntent.
		if (activityDir.exists() || activityDir.mkdirs()) return true;
		return false;
	}
	
	private boolean createProviderFile(Context context, String assetName, File file) {
		// Deletes any earlier copy so the file holds only the bytes from this run.
		if (file.exists()) file.delete();
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try { 
			// An IOException here, such as a missing asset, is logged and returned as false, so
			// nothing is opened.
			inputStream = context.getAssets().open(assetName);
			outputStream = new FileOutputStream(file);
			int read = 0;
			byte[] bytes = new byte[1024];
			// read() returns -1 at end of stream, so a 2500-byte asset is written as 1024, 1024
			// and 452 bytes.
			while ((read = inputStream.read(bytes)) > 0) {
			       outputStream.write(bytes, 0, read);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		} finally {
			// Both streams close whether the copy succeeded or failed.
			close(inputStream);
			close(outputStream);
		}
		return true;
	}
	
	private Intent getBasePDFIntent(Uri path){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(path, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
	
	/*
	 * Returns the default PDF intent with a flag that grants the receiving activity
	 * read access to the URI.
	 */
	private Intent getDataAndTypePDFIntent(Uri path){
		Intent intent = getBasePDFIntent(path);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
	
	/**
	 * Returns true once the MATCH_DEFAULT_ONLY query lists at least one activity, so a single
	 * viewer is enough; a null context gives false.
	 */
	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri path){
		boolean result = false;
		if (context != null){
			Intent intent = getBasePDFIntent(path);
			PackageManager packageManager = context.getPackageManager(); 
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			result = !(list == null || list.isEmpty());
		}
		return result;
	}
	
	void openUsingAdobe(final Context context, final Uri path){
		// Skips the body only when both arguments are null.
		if (!(context == null && path == null)){
			Intent intent = getBasePDFIntent(path);
			// Pinning the package makes startActivity throw ActivityNotFoundException when it is
			// absent, which leads to the dialog.
			intent.setPackage("com.adobe.reader");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Adobe Reader")
						.setCancelable(true)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                   // Each openStore call passes a store URI and then a web URL; the last
		                   // branch applies when neither store check is true.
		                   if (StoreLauncher.isAmazonStore()) {       
		                	   StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", 
		                			   "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
		                   } else if (StoreLauncher.isSamsungStore()) {
		                	   String url = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
		                	   StoreLauncher.openStore(context, url, 
		                			   "http://www.samsungapps.com/topApps/search.as?q=PDF");
		                   } else {
		                	   StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", 
		                			   "https://play.google.com/store/apps/details?id=com.adobe.reader");
		                   }
		                }
		            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.cancel();
		                }
		            });
					builder.create().show();
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			} 
		}
	}
	
	void openUsingGenericViewer(final Context context, final Uri path){
		if (!(context == null && path == null)){
			// This intent names no package, so the system picks among the matching viewers.
			Intent intent = getDataAndTypePDFIntent(path);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				openUsingAdobe(context, path);
			}
		}
	}

	public void runIntent(Context context){
		String pdfFileName = context.getApplicationContext().getResources().getString(R.string.Pdf71137_pdf);
		// Continues only for a non-empty name and a successful folder check, although the copy
		// goes directly into getFilesDir().
		if (!("".equals(pdfFileName) || !createActivityFolder(context))){
			File cachedFile = new File(context.getFilesDir(), pdfFileName);
			if (createProviderFile(context, pdfFileName, cachedFile)) {
				// The authority must match a FileProvider declared for this app that covers the
				// file's directory, or getUriForFile throws IllegalArgumentException.
				Uri path = FileProvider.getUriForFile(
						context, "com.mivorio.dev403604.app1024675", cachedFile);
				if (isMoreThanOnePDFReaderInstalled(context, path)){
					openUsingGenericViewer(context, path);
				} else {
					openUsingAdobe(context, path);
				}
			}
		}
	}
}
