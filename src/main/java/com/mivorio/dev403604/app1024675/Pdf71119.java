/*
 * Copies a PDF bundled in the app's assets into internal storage and asks the system to show it in
 * a PDF viewer. runIntent drives the flow: it reads the asset name from a string resource, ensures
 * a folder under getFilesDir exists, copies the asset to a file of that name, and turns the file
 * into a content URI through FileProvider. If any default-category activity resolves for the PDF
 * intent, a generic view intent is started. Otherwise, or if that start fails, one fixed reader
 * package is targeted, and if it is absent a dialog offers its store page.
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

public class Pdf71119 {
	/**
	 * Logs rather than throws an IOException, so both streams in the finally block get a close
	 * attempt.
	 */
	private void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean createActivityFolder(Context context) {
		File folder = new File(context.getFilesDir() + File.separator + "Pdf71119");
		if (folder.exists()) {
			return true;
		}
		// A false result from mkdirs makes runIntent stop before copying.
		return folder.mkdirs();
	}

	private boolean createProviderFile(Context context, String pdfFilename, File destFile) {
		if (destFile.exists()) {
			destFile.delete();
		}
		boolean created = false;
		InputStream input = null;
		OutputStream output = null;
		try {
			input = context.getAssets().open(pdfFilename);
			output = new FileOutputStream(destFile);
			byte[] buffer = new byte[1024];
			int read;
			// Copies in 1024-byte chunks until read returns -1 at end of stream; for example, a
			// 2500-byte asset is written as 1024, 1024 and 452 bytes.
			while ((read = input.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}
			// Reached only when open, create and every write succeed; any IOException leaves this
			// false, and runIntent then returns without opening anything.
			created = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(input);
			close(output);
		}
		return created;
	}

	private Intent getBasePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// setFlags replaces all flags with only the read grant, so the chosen viewer may read the
		// FileProvider URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
		if (context != null) {
			Intent intent = getBasePDFIntent(uri);
			PackageManager packageManager = context.getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT; the result is
			// true for one match or more.
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return (activities != null && !activities.isEmpty());
		}
		return false;
	}

	void openUsingAdobe(final Context context, Uri uri) {
		if ((context == null) && (uri == null)) {
			return;
		}
		Intent adobe = getBasePDFIntent(uri);
		// Pinning the package makes startActivity throw ActivityNotFoundException when that
		// package is not installed, which leads to the store dialog below.
		adobe.setPackage("com.adobe.reader");
		adobe.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(adobe);
		} catch (ActivityNotFoundException adobeNotFound) {
			try {
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				builder.setTitle("Adobe Reader").setCancelable(true)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Opens the Adobe Reader page in the matching app store
							if (StoreLauncher.isAmazonStore()) {
								StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
							} else if (StoreLauncher.isSamsungStore()) {
								String galaxyUrl = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
								StoreLauncher.openStore(context, galaxyUrl, "http://www.samsungapps.com/topApps/search.as?q=PDF");
							} else {
								StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
							}
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				builder.create().show();
			} catch (ActivityNotFoundException gotMarket) {
				// Runs if an ActivityNotFoundException escapes while the dialog is built or shown.
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	void openUsingGenericViewer(Context context, Uri uri) {
		if ((context == null) && (uri == null)) {
			return;
		}
		Intent intent = getDataAndTypePDFIntent(uri);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no activity accepts the generic intent, falls back to the fixed-package route.
			openUsingAdobe(context, uri);
		}
	}

	public void runIntent(Context context) {
		String pdfFilename = context.getApplicationContext().getResources().getString(R.string.Pdf71119_pdf);
		// An empty resource string turns the whole flow into a no-op.
		if (!pdfFilename.isEmpty()) {
			if (!createActivityFolder(context)) {
				return;
			}
			File pdfFile = new File(context.getFilesDir(), pdfFilename);
			if (!createProviderFile(context, pdfFilename, pdfFile)) {
				return;
			}
			// The authority must match a FileProvider declared in the manifest, and the file must
			// lie in one of its configured paths; otherwise getUriForFile throws
			// IllegalArgumentException.
			Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", pdfFile);
			if (isMoreThanOnePDFReaderInstalled(context, uri)) {
				openUsingGenericViewer(context, uri);
			} else {
				openUsingAdobe(context, uri);
			}
		}
	}
}
