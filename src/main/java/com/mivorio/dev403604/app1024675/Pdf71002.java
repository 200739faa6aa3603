/*
 * Copies one PDF from the app's assets into internal storage and asks the system to show it.
 * runIntent reads the asset name from a string resource, makes a folder named after this class,
 * copies the asset into the files directory, and wraps the copy in a FileProvider content URI. If
 * a package query finds any activity for a PDF view intent, a generic view intent with a read
 * grant is sent. Otherwise, or if that launch fails, an intent bound to one reader package is
 * tried. When that package is absent, a dialog offers a store page.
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

public class Pdf71002 {
	/**
	 * Skips null and only logs a failed close, so it can run in a finally block without changing
	 * the copy's result.
	 */
	private void close(Closeable stream) {
		if (stream == null) {
			return;
		}

		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean createActivityFolder(Context context) {
		File newFullFolder = new File(context.getFilesDir() + File.separator
					+ Pdf71002.class.getSimpleName());
		// True when the folder already existed or mkdirs created it; false makes runIntent stop
		// before any copy.
		return newFullFolder.exists() || newFullFolder.mkdirs();
	}

	private boolean createProviderFile(Context context, String asset,
				File newFullFile) {
		// Any earlier copy is removed before rewriting; the result of delete is not checked.
		if (newFullFile.exists()) {
			newFullFile.delete();
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(asset);
			out = new FileOutputStream(newFullFile);

			byte[] buffer = new byte[1024];
			int read;
			// Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte asset
			// is written as 1024, 1024 and 452 bytes.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

			// The finally block still runs after this return, so both streams are closed on
			// success and on IOException; after an exception the method returns false.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}

		return false;
	}

	/**
	 * Used both for the package query and for the package-bound launch; it sets no permission flag
	 * itself.
	 */
	private Intent getBasePDFIntent(Uri pdfContent) {
		Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
		openFileIntent.setDataAndType(pdfContent, "application" + "/pdf");
		openFileIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return openFileIntent;
	}

	private Intent getDataAndTypePDFIntent(Uri pdfContent) {
		Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
		openFileIntent.setDataAndType(pdfContent, "application" + "/pdf");
		// setFlags replaces any existing flags with the read grant, which lets the viewer open the
		// content URI without access to the file path.
		openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		openFileIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return openFileIntent;
	}

	/**
	 * Queries default-category activities that match the PDF view intent and returns true as soon
	 * as the list has one entry; a null context returns false.
	 */
	boolean isMoreThanOnePDFReaderInstalled(Context context,
				Uri providerFileUri) {
		if (context == null) {
			return false;
		}

		Intent openFileIntent = getBasePDFIntent(providerFileUri);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(openFileIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
		if ((list != null) && !list.isEmpty()) {
			return true;
		}

		return false;
	}

	void openUsingAdobe(Context context, Uri providerFileUri) {
		// Returns early only when both arguments are null.
		if ((context == null) && (providerFileUri == null)) {
			return;
		}

		final Intent openFileIntent = getBasePDFIntent(providerFileUri);
		// Binding the intent to one package makes startActivity throw ActivityNotFoundException
		// when that package is missing, which leads to the store dialog.
		openFileIntent.setPackage("com.adobe.reader");
		openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(openFileIntent);

		} catch (ActivityNotFoundException e1) {
			try {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				builder.setTitle("Adobe Reader")
						.setCancelable(true)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int id) {
										// StoreLauncher's checks pick one of three link pairs, and
										// each pair is handed to StoreLauncher.openStore.
										if (StoreLauncher.isAmazonStore()) {
											StoreLauncher.openStore(context,
													"amzn://apps/android?p=com.adobe.reader",
													"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
										} else if(StoreLauncher.isSamsungStore()) {
											String link = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
											StoreLauncher.openStore(context,
													link, "http://www.samsungapps.com/topApps/search.as?q=PDF");
										} else {
											StoreLauncher.openStore(context,
													"market://details?id=com.adobe.reader",
													"https://play.google.com/store/apps/details?id=com.adobe.reader");
										}
									}
								}).setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				// Only an ActivityNotFoundException thrown in this block is caught, and it
				// produces a short toast.
				builder.create().show();
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	void openUsingGenericViewer(Context context, Uri providerFileUri) {
		if ((context == null) && (providerFileUri == null)) {
			return;
		}
		final Intent openFileIntent = getDataAndTypePDFIntent(providerFileUri);
		try {
			// If no activity accepts the generic intent, control passes to the package-bound
			// attempt and from there to the store dialog.
			context.startActivity(openFileIntent);
		} catch (ActivityNotFoundException e1) {
			openUsingAdobe(context, providerFileUri);
		}
	}

	public void runIntent(Context context) {
		// An empty resource value ends the flow before any file work.
		String asset =
					context.getApplicationContext().getResources().getString(R.string.Pdf71002_pdf);
		if (asset.isEmpty()) {
			return;
		}

		// Step 1. Create Activity folder
		if (!createActivityFolder(context)) {
			return;
		}

		// Step2. Create Provider File
		File file = new File(context.getFilesDir(), asset);
		// A failed copy, such as a missing asset, ends the flow after the stack trace is printed.
		if (!createProviderFile(context, asset, file)) {
			return;
		}

		// Step3. Try to open the file
		Uri providerFileUri = FileProvider.getUriForFile(context,
					"com.mivorio.dev403604.app1024675",
					file);
		// getUriForFile above requires its authority to match a FileProvider declared for this app
		// and covering the files directory, or it throws IllegalArgumentException.
		if (isMoreThanOnePDFReaderInstalled(context, providerFileUri)) {
			openUsingGenericViewer(context, providerFileUri);
		} else {
			openUsingAdobe(context, providerFileUri);
		}
	}
}
