/*
 * Copies a PDF asset, named by a string resource, into internal storage and opens it through a
 * FileProvider content uri. runIntent copies the file, builds the uri and asks PackageManager
 * whether any default PDF viewer exists. A match opens a system-chosen viewer. No match, or a
 * failed launch, goes to openUsingAdobe, which targets one fixed reader package and offers a store
 * dialog when that package is absent. Nothing is cached, so every call copies the file again.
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

public class Pdf71048 {

	/**
	 * Stops without telling the user when the resource name is empty, the folder cannot be made or
	 * the copy fails.
	 */
	public void runIntent(Context context) {
		final String fileName = context.getApplicationContext().getResources()
				.getString(R.string.Pdf71048_pdf);
		if (!"".equals(fileName) && createActivityFolder(context)) {
			final File thisFile = new File(context.getFilesDir(),fileName);
			if (createProviderFile(context, fileName, thisFile)) {
				// The authority has to match the provider declared in the manifest, and
				// getUriForFile throws IllegalArgumentException if the file lies outside the
				// provider's configured paths.
				Uri pdfUri = FileProvider.getUriForFile(context,
				        "com.mivorio.dev403604.app1024675",
				        thisFile);
				if(isMoreThanOnePDFReaderInstalled(context, pdfUri)) {
					openUsingGenericViewer(context, pdfUri);
				}
				else {
					openUsingAdobe(context, pdfUri);
				}
			}
		}		
	}
	
	
	/**
	 * Returns true when the folder already exists or mkdirs succeeds; a false result ends
	 * runIntent before any copy is made.
	 */
	private boolean createActivityFolder(final Context context) {
		final File folder = new File(context.getFilesDir() + File.separator + "Pdf71048");
		boolean success = true;
		if (!folder.exists()) {
			success = folder.mkdirs();
		}
		return success;
	}
	
	
	private boolean createProviderFile(final Context context, final String fileName, final File thisFile) {
		if (thisFile.exists()) {
		    thisFile.delete();
		}
		
		InputStream in = null;
		OutputStream out = null;
		try {
		    in = context.getAssets().open(fileName);
		    out = new FileOutputStream(thisFile);
	
		    // Copies in 1024-byte chunks: a 2500-byte asset goes out as 1024, 1024 and 452 bytes,
		    // and the loop ends when read returns -1 at end of stream.
		    byte[] buffer = new byte[1024];
		    int read;
		    while((read = in.read(buffer)) > 0){
		        out.write(buffer, 0, read);
		    }
		    // Returns true only after the whole asset is copied; a missing asset or a write error
		    // yields false, and finally closes whichever streams were opened.
		    return true;
		}
		catch (IOException ex) {
		    ex.printStackTrace();
		    return false;
		}
		finally {
		    close(in);
		    close(out);
		}
	}
	
	
	/**
	 * Skips null so the finally block can pass a stream that never opened; catching close errors
	 * lets the output still close after the input fails.
	 */
	private void close(final Closeable inputOutputStream) {
		if (inputOutputStream == null) return;
		try {
			inputOutputStream.close();
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * utilities
	 */
	private Intent getBasePDFIntent(final Uri pdfUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setDataAndType(pdfUri, "application/pdf");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	return intent;
	}
	
	
	private Intent getDataAndTypePDFIntent(final Uri pdfUri) {
		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		newIntent.setDataAndType(pdfUri, "application/pdf");
		// lets the viewer read the file behind the provider uri
		newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);

		return newIntent;
	}
	
	
	/**
	 * Returns true when at least one activity with CATEGORY_DEFAULT can view the uri, so a single
	 * match already gives true; a null context or an empty list gives false.
	 */
	boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri pdfUri) {
		if (context != null) {		
			final Intent intent = this.getBasePDFIntent(pdfUri);
			
			final PackageManager packageManager = context.getPackageManager();
	    	final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 
	    			PackageManager.MATCH_DEFAULT_ONLY);
	    	if (list != null && !list.isEmpty()) {
	    		return true;
	    	}
		}
		return false;
	}
	
	
	void openUsingAdobe(final Context context, final Uri pdfUri) {
		if (context == null && pdfUri == null) return;
    	final Intent newIntent = this.getBasePDFIntent(pdfUri);
    	// Limits resolution to this one package, so startActivity throws ActivityNotFoundException
    	// when it is not installed and control reaches the dialog.
    	newIntent.setPackage("com.adobe.reader");
    	newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	
    	try {
			context.startActivity(newIntent);
		} catch (ActivityNotFoundException e) {
			try {
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				builder.setTitle("Adobe Reader")
						.setCancelable(true)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The first StoreLauncher check that holds picks the
										// branch, and each branch passes openStore an app-scheme
										// link plus a web link.
										if (StoreLauncher.isAmazonStore()) {
											// Amazon Market Request
											StoreLauncher
													.openStore(context,
															"amzn://apps/android?p=com.adobe.reader",
															"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
										} 
										else if (StoreLauncher.isSamsungStore()) {
											String uri = StoreLauncher
													.getSamsungStoreUri("com.adobe.reader");
											StoreLauncher
													.openStore(context,
															uri,
															"http://www.samsungapps.com/topApps/search.as?q=PDF");
										} 
										else {
											// Google Play Request
											StoreLauncher
													.openStore(context,
															"market://details?id=com.adobe.reader",
															"https://play.google.com/store/apps/details?id=com.adobe.reader");
										}
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
									}
								});
				final android.support.v7.app.AlertDialog dialog = builder.create();
				dialog.show();
			} catch (ActivityNotFoundException nestedE) {
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT)
						.show();
			}
	    }
	}
		
	
	void openUsingGenericViewer(final Context context, final Uri pdfUri) {
		if (context == null && pdfUri == null) return;
    	final Intent newIntent = this.getDataAndTypePDFIntent(pdfUri);
    	try {
			context.startActivity(newIntent);
		} catch (ActivityNotFoundException e) {
			// no generic viewer handled the intent, fall back to Adobe Reader
			this.openUsingAdobe(context, pdfUri);			
		}
	}
}
