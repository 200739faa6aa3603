/*
 * Copies a PDF from the app's assets into internal storage and opens it in a viewer through a
 * FileProvider content URI. runIntent drives the whole flow: it reads the asset name from a string
 * resource, checks the folder, copies the file, builds the URI and then picks a viewer. If any
 * reader resolves the PDF, an implicit view launch is tried. Otherwise, or if that launch fails, a
 * fixed-package launch runs, and when that package is missing a yes/no dialog appears whose yes
 * button calls StoreLauncher.openStore.
 */
package com.mivorio.dev403604.app1024675;

import android.app.Dialog;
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

@SuppressWarnings("ALL")
public class Pdf71142 {

	/**
	 * Returns true if the Pdf71142 subfolder of the files directory already exists or mkdirs
	 * creates it. The PDF itself is written to the files directory root, not into this folder.
	 */
	private boolean createActivityFolder(final Context context) {
		final File folder = new File(context.getFilesDir() + File.separator + "Pdf71142");
		boolean success = true;
		if (!folder.exists()) {
			success = folder.mkdirs();
		}
		return success;
	}

	/**
	 * Returns true only when the whole asset was copied without an IOException. Any earlier copy
	 * is deleted first, so the file is written afresh from the asset.
	 */
	private boolean createProviderFile(final Context context, final String asset, final File outputFile) {
		if (outputFile.exists()) {
			outputFile.delete();
		}
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = context.getAssets().open(asset);
			outputStream = new FileOutputStream(outputFile);
			byte[] buffer = new byte[1024];
			int length;
			// The loop stops when read returns -1 at end of stream, or 0. Example: a 2500-byte
			// asset is written as 1024, 1024 and 452 bytes.
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			return true;
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed on every path, and close skips the null left behind when
			// opening a stream threw.
			close(inputStream);
			close(outputStream);
		}
		return false;
	}

	private Intent getBasePDFIntent(final Uri file) {
		final Intent genericIntent = new Intent(Intent.ACTION_VIEW);
		genericIntent.setDataAndType(file, "application/pdf");
		genericIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return genericIntent;
	}

	/**
	 * Adds the read grant so the viewer can open the content URI. setFlags replaces all flags, and
	 * the base query intent carries none.
	 */
	private Intent getDataAndTypePDFIntent(final Uri file) {
		final Intent genericIntent = new Intent(Intent.ACTION_VIEW);
		genericIntent.setDataAndType(file, "application/pdf");
		genericIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		genericIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return genericIntent;
	}

	/**
	 * Returns true when one or more activities resolve a PDF view for the URI. It returns false
	 * for a null context or when nothing matches.
	 */
	boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri file) {
		boolean moreThanOnePresent = false;
		if (context != null) {
			Intent genericIntent = getBasePDFIntent(file);
			List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(genericIntent, PackageManager.MATCH_DEFAULT_ONLY);
			moreThanOnePresent = (!(matches == null || matches.isEmpty()));
		}
		return moreThanOnePresent;
	}

	void openUsingAdobe(final Context context, final Uri file) {
		if (!(context == null && file == null)) {
			Intent adobeIntent = getBasePDFIntent(file);
			// Pinning the package makes startActivity throw ActivityNotFoundException when that
			// reader is absent, and that exception leads to the dialog below.
			adobeIntent.setPackage("com.adobe.reader");
			adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				context.startActivity(adobeIntent);
			} catch (final ActivityNotFoundException ex) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Adobe Reader")
							.setCancelable(true)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Picks the address pair from StoreLauncher's two
											// checks, tried in order, with the last branch as the
											// default.
											if (StoreLauncher.isAmazonStore()) {
												StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
											} else if (StoreLauncher.isSamsungStore()) {
												String appPackageName = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
												StoreLauncher.openStore(context, appPackageName, "http://www.samsungapps.com/topApps/search.as?q=PDF");
											} else {
												StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
											}
										}
									})
									.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											dialog.cancel();
										}
									});
					Dialog dialog = builder.create();
					dialog.show();
				} catch (final ActivityNotFoundException e) {
					// Shows a short toast if an ActivityNotFoundException reaches this block.
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	void openUsingGenericViewer(final Context context, final Uri file) {
		if (!(context == null && file == null)) {
			Intent genericIntent = getDataAndTypePDFIntent(file);
			try {
				context.startActivity(genericIntent);
			} catch (final ActivityNotFoundException ex) {
				openUsingAdobe(context, file);
			}
		}
	}

	/**
	 * A null stream is ignored and an IOException on close is only printed, so the finally block
	 * never throws from here.
	 */
	private void close(final Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	public void runIntent(final Context context) {
		final String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf71142_pdf);
		// An empty resource value or a failed folder creation ends the call with no viewer shown.
		if (!"".equals(fileName) && createActivityFolder(context)) {
			final File file = new File(context.getFilesDir(), fileName);
			if (createProviderFile(context, fileName, file)) {
				// getUriForFile throws IllegalArgumentException unless this authority matches a
				// FileProvider declared for the app and the file lies under its configured paths.
				Uri pdfProviderFile = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", file);
				if (isMoreThanOnePDFReaderInstalled(context, pdfProviderFile)) {
					openUsingGenericViewer(context, pdfProviderFile);
				} else {
					openUsingAdobe(context, pdfProviderFile);
				}
			}
		}
	}
}
