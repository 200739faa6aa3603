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

public class Pdf70986{

	/**
	 * Accepts null and only logs close errors, so a failing input close cannot skip closing the
	 * output.
	 */
	private void close(Closeable closeable) {
		if(closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean createActivityFolder(Context context) {
		File folder = new File(context.getFilesDir() + File.separator + "Pdf70986");
		if (folder.exists() || folder.mkdirs()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes any earlier copy so each run rewrites the file from the packaged asset. Returns true
	 * only when the whole stream was copied; any IOException yields false.
	 */
	private boolean createProviderFile(Context context, String assetName, File fileToCreate) {
		if (fileToCreate.exists()) {
			fileToCreate.delete();
		}
		InputStream in = null;
		OutputStream out = null;

		try {
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(fileToCreate);

			// Copies in 1024-byte chunks. A 2500-byte asset takes writes of 1024, 1024 and 452
			// bytes.
			byte[] fileContentsArray = new byte[1024];
			int read;
			while ((read = in.read(fileContentsArray)) > 0) {
				out.write(fileContentsArray, 0, read);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			// Runs on success and on failure. Either stream may still be null if opening failed.
			close(in);
			close(out);
		}

		return false;
	}

	/**
	 * Returns the base intent for the pdf
	 * @param fileAuthorityUri The file authority for the pdf.
	 * @return The base intent for the pdf.
	 */
	private Intent getBasePDFIntent(Uri fileAuthorityUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(fileAuthorityUri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Returns the full acrion for the pdf intent.
	 * @param fileAuthorityUri The file authority for the pdf.
	 * @return The intent for the pdf.
	 */
	private Intent getDataAndTypePDFIntent(Uri fileAuthorityUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(fileAuthorityUri, "application/pdf");
		// Lets the receiving viewer read the content URI. setFlags replaces any flags set earlier
		// on this intent.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Checks if at least one installed pdf reader can open the pdf.
	 * @param context The context calling this class.
	 * @param fileAuthorityUri The file authority uri for the pdf.
	 * @return true if a pdf reader can handle the pdf intent, false otherwise.
	 */
	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri fileAuthorityUri) {
		if(context != null) {
			Intent pdfIntent = getBasePDFIntent(fileAuthorityUri);
			PackageManager pm = context.getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, as
			// startActivity requires.
			List<ResolveInfo> launchables = pm.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if(launchables != null && !launchables.isEmpty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Opens the pdf using Adobe Reader.
	 * @param context The context calling the adobe reader.
	 * @param fileAuthorityUri The file authority for the pdf.
	 */
	void openUsingAdobe(final Context context, Uri fileAuthorityUri) {
		if(context == null && fileAuthorityUri == null) return;
		Intent intent = getBasePDFIntent(fileAuthorityUri);
		// Restricts resolution to this single package. When that package is not installed,
		// startActivity throws and the install prompt below is shown instead.
		intent.setPackage("com.adobe.reader");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Adobe Reader")
						.setCancelable(true)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							// The device checks run in order and the first match wins. Otherwise
							// the general market links are used.
							public void onClick(DialogInterface dialog, int id) {
								if (StoreLauncher.isAmazonStore()) { //Amazon Appstore.
									StoreLauncher.openStore(context,
											"amzn://apps/android?p=com.adobe.reader",
											"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
								} else if (StoreLauncher.isSamsungStore()) { //Samsung Apps store.
									String uri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
									StoreLauncher.openStore(context,
											uri,
											"http://www.samsungapps.com/topApps/search.as?q=PDF");
								} else {
									StoreLauncher.openStore(context,
											"market://details?id=com.adobe.reader",
											"https://play.google.com/store/apps/details?id=com.adobe.reader");
								}
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alert11 = builder.create();
				alert11.show();
			} catch (ActivityNotFoundException anfe) {
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Opens the pdf in the default pdf reader of the device, if no reader
	 * installed opens the pdf using adobe reader.
	 * @param context The context calling the pdf reader.
	 * @param fileAuthorityUri The file authority of the pdf.
	 */
	void openUsingGenericViewer(Context context, Uri fileAuthorityUri) {
		if(context == null && fileAuthorityUri == null) return;
		Intent intent = getDataAndTypePDFIntent(fileAuthorityUri);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No activity took the generic intent, so the package-specific path is tried next.
			openUsingAdobe(context, fileAuthorityUri);
		}
	}

	public void runIntent(Context context){

		// The resource value is both the asset name and the file name under getFilesDir(). An
		// empty value makes this method do nothing.
		String fileNameToOpen = context.getApplicationContext().getResources().getString(R.string.Pdf70986_pdf);
		if(!fileNameToOpen.isEmpty()) {
			if(createActivityFolder(context)) {
				File activityFolder = new File(context.getFilesDir(), fileNameToOpen);
				if(createProviderFile(context, fileNameToOpen, activityFolder)) {
					Uri pdfUri = FileProvider.getUriForFile(context,"com.mivorio.dev403604.app1024675" , activityFolder);
					if (isMoreThanOnePDFReaderInstalled(context, pdfUri)) {
						openUsingGenericViewer(context, pdfUri);
					} else {
						openUsingAdobe(context, pdfUri);
					}
				}
			}
		}
	}

	}
