/*
 * Copies one PDF from the app's assets into internal storage and hands it to a viewer. runIntent
 * chains the steps: asset name from a string resource, folder check, copy into the files
 * directory, FileProvider content URI, viewer choice. With at least one matching activity the
 * generic viewer runs first and a named reader package is the fallback; without any, that package
 * is started directly and, if missing, an install dialog appears. The class holds no state, so
 * each runIntent call redoes the copy and the query.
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

public class Pdf71090 {
	/**
	 * Logs rather than throws on IOException so finally blocks stay quiet; skips null for a stream
	 * that was never opened.
	 */
	private void close(Closeable stream) {
		if (stream == null) return;
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * true if the folder is already present or mkdirs creates it; on false runIntent ends.
	 */
	private boolean createActivityFolder(Context context) {
		String path = context.getFilesDir() + File.separator + "Pdf71090";
		File dir = new File(path);
		return dir.exists() || dir.mkdirs();
	}

	/**
	 * Returns true only after every byte of the asset is written to providerFile; on IOException
	 * it logs and returns false.
	 */
	private boolean createProviderFile(Context context, String assetFile, File providerFile) {
		if (providerFile.exists())
			providerFile.delete();
		InputStream in = null;
		OutputStream out = null;
		boolean result = false;
		try {
			in = context.getAssets().open(assetFile);
			out = new FileOutputStream(providerFile);
			int read;
			byte[] buffer = new byte[1024];
			// read gives -1 at end of stream; a 1500-byte asset is written as 1024 then 476 bytes.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
		return result;
	}

	/**
	 * An empty asset name, a folder that cannot be made or a failed copy each end the call with
	 * nothing opened.
	 */
	public void runIntent(Context context) {
		String assetFile = context.getApplicationContext().getResources().getString(R.string.Pdf71090_pdf);
		if (!"".equals(assetFile)) {
			if (createActivityFolder(context)) {
				// The copy is named after the asset and lives directly in the files directory.
				File providerFile = new File(context.getFilesDir(), assetFile);
				if (createProviderFile(context, assetFile, providerFile)) {
					// getUriForFile throws IllegalArgumentException unless the provider for this
					// authority is configured to cover the files directory.
					Uri u = FileProvider.getUriForFile(context,
							"com.mivorio.dev403604.app1024675",
							providerFile);
					// One matching activity is enough for true, so a lone installed reader still
					// takes the generic path.
					if (isMoreThanOnePDFReaderInstalled(context, u))
						openUsingGenericViewer(context, u);
					else
						openUsingAdobe(context, u);
				}
			}
		}
	}

	/**
	 * Used for the viewer query and, with a flag added, by openUsingAdobe.
	 */
	private Intent getBasePDFIntent(Uri u) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(u, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * FLAG_GRANT_READ_URI_PERMISSION gives the receiving app read access to the content URI;
	 * setFlags replaces existing flags.
	 */
	private Intent getDataAndTypePDFIntent(Uri u) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(u, "application/pdf");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * MATCH_DEFAULT_ONLY returns only activities accepting CATEGORY_DEFAULT, the category
	 * startActivity adds for implicit intents; a null context gives false.
	 */
	boolean isMoreThanOnePDFReaderInstalled(final Context context, Uri u) {
		if (context != null) {
			Intent intent = getBasePDFIntent(u);
			List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return (activities != null && !activities.isEmpty());
		} else
			return false;
	}

	/**
	 * Restricting the intent to one package makes startActivity throw ActivityNotFoundException if
	 * it is missing or cannot view PDFs, which opens the install dialog.
	 */
	void openUsingAdobe(final Context context, Uri u) {
		if (context != null || u != null) {
			// Starts from the query intent and adds the read grant with addFlags, ending with the
			// same data, type, category and flag as the generic viewer's intent.
			Intent intent = getBasePDFIntent(u);
			intent.setPackage("com.adobe.reader");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				context.startActivity(intent);
			} catch (android.content.ActivityNotFoundException anfe) {
				try {
					// Offer to install Adobe Reader from the store this device uses
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
					// The yes button takes one of StoreLauncher's branches, each given an
					// app-scheme URI and a web URL; no only cancels.
					builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (StoreLauncher.isAmazonStore()) {
								StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
							} else if (StoreLauncher.isSamsungStore()) {
								String uri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
								StoreLauncher.openStore(context, uri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
							} else {
								StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
							}
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					android.support.v7.app.AlertDialog alert = builder.create();
					alert.show();
				} catch (ActivityNotFoundException anfe2) {
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * When no viewer accepts the intent, openUsingAdobe is tried as the last resort.
	 */
	void openUsingGenericViewer(final Context context, Uri u) {
		if (context != null || u != null) {
			Intent intent = getDataAndTypePDFIntent(u);
			try {
				context.startActivity(intent);
			} catch (android.content.ActivityNotFoundException anfe) {
				openUsingAdobe(context, u);
			}
		}
	}
}
