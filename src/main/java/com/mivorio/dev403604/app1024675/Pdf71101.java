/*
 * Copies a PDF asset, whose name comes from a string resource, into the app's internal files
 * directory and opens it in a viewer through a FileProvider content URI. runIntent drives the
 * steps in order: read the name, make sure the folder exists, copy the asset, build the URI, then
 * pick a viewer. If any activity matches a PDF VIEW intent, the generic path is used. If that path
 * has no match or fails to start, the intent is aimed at the Adobe Reader package. When that
 * package is absent, a dialog offers to open its listing in the Amazon, Samsung or Google Play
 * store, chosen through StoreLauncher.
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

public class Pdf71101 {
	
	/**
	 * A null argument is skipped and an IOException is only logged, so the second close in
	 * createProviderFile's finally block still runs after the first fails.
	 */
	private void close(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean createActivityFolder(Context context) {
		File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf71101");
		// Returns true at once when the folder exists; otherwise the mkdirs result decides, and
		// false makes runIntent stop before copying.
		return (activityFolder.exists()) ? true : activityFolder.mkdirs();
	}
	
	// Copies the bundled asset into the given file so it can be shared through the FileProvider.
	private boolean createProviderFile(Context context, String pdfName, File pdfFile) {
		// Removes an earlier copy so every run rewrites the file from the asset.
		if (pdfFile.exists())
			pdfFile.delete();

		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try {
			inputStream = context.getAssets().open(pdfName);

			outputStream = new FileOutputStream(pdfFile);

			byte[] buffer = new byte[1024];
			int read;
			// Copies 1024 bytes at a time until read returns -1; a 2500-byte asset is written as
			// 1024, 1024 and 452 bytes.
			while ((read = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, read);
			}
			// The finally block still runs after this return and closes both streams.
			return true;

		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			close(inputStream);
			close(outputStream);
		}
		
		// Reached only after an IOException, which makes runIntent give up.
		return false;
	}
	
	/**
	 * Sets no grant flag; this intent serves the PackageManager query, and the Adobe path adds the
	 * flag itself.
	 */
	private Intent getBasePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
	
	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// Gives whichever viewer receives the intent temporary read access to the content URI.
		intent.setFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		return intent;
	}
	
	// True when at least one activity can view the PDF.
	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
		boolean canOpenPDF = false;
	    if (context != null) {
    		Intent intent = getBasePDFIntent(uri);
	        List<ResolveInfo> list = context.getPackageManager()
	        		.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        canOpenPDF = !(list == null || list.isEmpty());
	    }

	    return canOpenPDF;
	}
	
	void openUsingAdobe(final Context context, Uri uri) {
		if (context == null && uri == null) 
			return;
		
		Intent intent = getBasePDFIntent(uri);
		// Restricting the intent to one package makes startActivity throw
		// ActivityNotFoundException when that package is missing, which leads to the install
		// dialog.
		intent.setPackage("com.adobe.reader");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			try {
				android.support.v7.app.AlertDialog.Builder mkAlert = new android.support.v7.app.AlertDialog.Builder(context);
				mkAlert.setTitle("Adobe Reader")
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					// Amazon is tried first, then Samsung, else Google Play; each openStore call
					// gets an app-scheme URI and a web URL.
					public final void onClick(DialogInterface dialog, int choice) {
						if (StoreLauncher.isAmazonStore()) {
							StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
						}
						else {
							if (StoreLauncher.isSamsungStore()) {
								String searchTerm = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
								StoreLauncher.openStore(context, searchTerm, "http://www.samsungapps.com/topApps/search.as?q=" + "PDF");
							}
							else {
								StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
								
							}
						}
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int choice) {
						dialog.cancel();
					}});
				
				android.support.v7.app.AlertDialog mAlert = mkAlert.create();				
				mAlert.show();
				
			}
			catch (ActivityNotFoundException ignore) {
				// Shows the market_not_installed text as a short toast.
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	void openUsingGenericViewer(Context context, Uri uri) {
		if (context == null && uri == null) 
			return;
		// No package is set, so the system may resolve any PDF viewer; if none starts, the Adobe
		// path is tried.
		Intent intent = getDataAndTypePDFIntent(uri);
		try {
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			openUsingAdobe(context, uri);
		}
	}
	
	public void runIntent(Context context) {
		
		String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf71101_pdf);
		// An empty resource value means no PDF is configured, so nothing opens.
		if ("".equals(pdfName))
			return;
		
		if (createActivityFolder(context) == false)
			return;
		
		// The copy sits directly in the files directory, under the asset's own name.
		File pdfFile = new File(context.getFilesDir(), pdfName);
		if (createProviderFile(context, pdfName, pdfFile) == false)
			return;
		
		// getUriForFile throws IllegalArgumentException if the file lies outside the paths
		// configured for the FileProvider with this authority.
		Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", pdfFile);
		
		// A matching viewer selects the generic path; with none, Adobe Reader is targeted
		// directly.
		if (isMoreThanOnePDFReaderInstalled(context, uri)) {
			openUsingGenericViewer(context, uri);
		}
		else {
			openUsingAdobe(context, uri);
		}
	}

}
