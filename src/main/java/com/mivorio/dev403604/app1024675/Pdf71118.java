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

/**
 * Copies the PDF asset named by R.string.Pdf71118_pdf into internal storage and opens it in a
 * viewer.
 */
public class Pdf71118
{
	/**
	 * True when the folder already exists or was created; runIntent stops on false.
	 */
	private boolean createActivityFolder(Context context) {
		// Create an activity folder
		File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf71118");
		// Check if it's already exist
		if (!activityFolder.exists()) {
			// Create a new folder
			return activityFolder.mkdirs();
		}
		else { 
			return true;
		}
	}

	private boolean createProviderFile(Context context, String fileName, File outFile) {
		InputStream in = null;
		OutputStream out = null;
		try {
			// The file is rewritten from the asset on every call.
			if (outFile.exists()) outFile.delete();
			// get the input stream from the assets folder
			in = context.getAssets().open(fileName);
			out = new FileOutputStream(outFile);
			// copy the asset into the target file
			byte[] buffer = new byte[1024];
			int read;
			// read returns -1 at end of stream; a 2500-byte asset is copied as 1024, 1024 and 452
			// bytes.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// runIntent then opens nothing.
			return false;
		} finally {
			// Both streams close on success and failure. close skips null, as happens when the
			// asset failed to open.
			close(in);
			close(out);
		}
		return true;
	}

	private void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void runIntent(Context context) {
		// Retrieve application context
		Context applicationContext = context.getApplicationContext();
		// retrieve assets file name
		String assetsFileName = applicationContext.getResources().getString(R.string.Pdf71118_pdf) ;
		// check if location has been set
		if ("".equals(assetsFileName)) return;

		// Create an activity folder
		if (createActivityFolder(context)) {
			// The copy lands directly in getFilesDir under the asset's name. getUriForFile throws
			// IllegalArgumentException unless the provider's paths cover that directory.
			File outFile = new File(context.getFilesDir(), assetsFileName);
			if (createProviderFile(context, assetsFileName, outFile)) {
				// Get a URI for the file using FileProvider
				Uri contentUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", outFile);
				// Open file with user selected app
				if (isMoreThanOnePDFReaderInstalled(context, contentUri)) {
					openUsingGenericViewer(context, contentUri);
				} 
				else {
					openUsingAdobe(context, contentUri);
				}
			}
		}
	}

	/**
	 * True when any activity can view a PDF at this URI; false for a null context.
	 */
	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri path) {
		if (context != null){
			Intent pdfIntent = getBasePDFIntent(path);
			PackageManager packageManager = context.getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, matching what
			// startActivity resolves.
			List<ResolveInfo> list = packageManager.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
			return (list != null && !list.isEmpty());
		}

		return false;
	}
	
	private Intent getBasePDFIntent(Uri path){
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(path, "application/pdf");
		pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);

		return pdfIntent;
	}

	/**
	 * Unlike getBasePDFIntent, this grants read access to the content URI, which another app needs
	 * to open a FileProvider file.
	 */
	private Intent getDataAndTypePDFIntent(Uri path){
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(path, "application/pdf");
		pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);

		return pdfIntent;
	}

	void openUsingGenericViewer(Context context, Uri path) {
		// skip only when both context and path are null
		if (context != null || path != null)
		{
			//prepare intent
			Intent pdfIntent = getDataAndTypePDFIntent(path);
			// add try catch block to perform the app launch
			try{
				context.startActivity(pdfIntent);
			}
			catch (ActivityNotFoundException e){
				// No activity handled the generic intent, so fall back to the package-specific
				// attempt.
				openUsingAdobe(context, path);
			}
		}
	}

	// Opens the file in Adobe Reader, offering to install it if it is missing
	void openUsingAdobe(final Context context, Uri path) {
		// skip only when both context and path are null
		if (context != null || path != null)
		{
			//prepare intent
			Intent pdfIntent = getBasePDFIntent(path);
			//prepare Adobe Reader intent
			pdfIntent.setPackage("com.adobe.reader");
			pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// add try catch block to perform the app launch
			try{
				// Throws ActivityNotFoundException when no activity in that package handles the
				// intent, which leads to the dialog below.
				context.startActivity(pdfIntent);
			}
			catch (ActivityNotFoundException e){
				try
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
  
					alertDialogBuilder.setTitle("Adobe Reader");
	
					alertDialogBuilder
					.setCancelable(true)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							if (StoreLauncher.isAmazonStore())
								StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader","http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
							else if (StoreLauncher.isSamsungStore()) {
								String sUrl=StoreLauncher.getSamsungStoreUri("com.adobe.reader");
								StoreLauncher.openStore(context, sUrl,"http://www.samsungapps.com/topApps/search.as?q=PDF");
							}
							else
								StoreLauncher.openStore(context, "market://details?id=com.adobe.reader","https://play.google.com/store/apps/details?id=com.adobe.reader");
						}
					})
					.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});

					// build the dialog and show it
					alertDialogBuilder.create().show();
				}
				catch (ActivityNotFoundException f){
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
