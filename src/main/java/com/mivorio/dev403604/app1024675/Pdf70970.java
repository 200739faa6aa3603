/*
 * Shows one PDF from the app's assets in an external viewer. runIntent looks up the asset name in
 * a string resource, ensures a folder under the files directory, copies the asset into the files
 * directory and exposes that copy through a FileProvider content URI. If the package manager lists
 * any PDF activity, a plain ACTION_VIEW intent is launched; otherwise one pinned to a single
 * reader package is tried, falling back to a store dialog.
 */
package com.mivorio.dev403604.app1024675;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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

public class Pdf70970 
{
	public Pdf70970() {}

	/**
	 * Null is skipped, which happens when the asset could not be opened and no output stream was
	 * made; a close failure is only logged so the next close still runs.
	 */
	private void close(Closeable closeable) 
	{
		if (closeable == null) return;
		try {
			closeable.close();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean createActivityFolder(Context context) 
	{
		// make sure the per-document folder exists
		String folder = context.getFilesDir() + File.separator + "Pdf70970";
		File f = new File(folder);
		// An existing folder yields true right away; otherwise mkdirs decides, and false halts
		// runIntent before the copy.
		boolean success = f.exists();

		if (success)
		{
			return true;
		}
		else
		{
			success = f.mkdirs();
		}

		return success;
	}

	private boolean createProviderFile(Context context, String assetName, File providerFile) 
	{
		if (providerFile.exists()) 
		{
			providerFile.delete();
		}

		InputStream in = null;
		OutputStream out = null;
		// Any IOException from open, read or write sets this false, so a copy interrupted midway
		// reports failure.
		boolean success = true;

		// copy the bundled asset into app storage so it can be shared via FileProvider
		try 
		{
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(providerFile);

			byte[] buffer = new byte[1024];
			int read;
			// read returns -1 at end of stream to stop the loop; writing only the bytes read means
			// a 2,348-byte asset is written as 1024, 1024 and 300.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} 
		catch (IOException e) 
		{
			success = false;
			e.printStackTrace();
		} 
		finally 
		{
			close(in);
			close(out);
		}

		return success;
	}

	private Intent getBasePDFIntent(Uri contentUri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(contentUri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private Intent getDataAndTypePDFIntent(Uri contentUri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setDataAndType(contentUri, "application/pdf");
		// setFlags replaces the flag set, so only the read grant remains, letting the viewer read
		// the content URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	boolean isMoreThanOnePDFReaderInstalled(final Context context, Uri contentUri)
	{
		boolean moreThanOneInstalled = false;

		if (context != null)
		{
			Intent predicate = getBasePDFIntent(contentUri);

			List<ResolveInfo> pdfIntents = context.getPackageManager()
					.queryIntentActivities(predicate, PackageManager.MATCH_DEFAULT_ONLY);

			// One matching activity already makes this true, so a lone installed viewer takes the
			// generic path; a null context returns false.
			if (pdfIntents != null && !pdfIntents.isEmpty()) moreThanOneInstalled = true;
		}

		return moreThanOneInstalled;
	}

	void openUsingAdobe(final Context context, Uri contentUri)
	{
		if (context == null && contentUri == null) return;

		Intent intent = getBasePDFIntent(contentUri);
		// Pinning to one package makes startActivity throw ActivityNotFoundException when it is
		// not installed, which triggers the dialog.
		intent.setPackage("com.adobe.reader");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			context.startActivity(intent);
		} 
		catch (ActivityNotFoundException e1) 
		{
			try 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				String appName = "Adobe Reader";
				builder.setTitle(appName)
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
				{
					public void onClick(final DialogInterface dialog, final int whichButton) 
					{
						if (StoreLauncher.isAmazonStore())
						{
							StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
						}

						else if (StoreLauncher.isSamsungStore())
						{

							String marketUrl = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
							StoreLauncher.openStore(context, marketUrl, "http://www.samsungapps.com/topApps/search.as?q=PDF");
						}

						else 
						{
							StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
						}							

					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
				{
					public void onClick(final DialogInterface dialog, final int whichButton) 
					{
						dialog.cancel();
					}
				});
				builder.create().show();
			}
			catch(ActivityNotFoundException e2)
			{
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	void openUsingGenericViewer(final Context context, Uri contentUri)
	{
		if (context == null && contentUri == null) return;

		Intent pdfIntent = getDataAndTypePDFIntent(contentUri);

		try {
			// When no activity takes the generic intent, the pinned launch and its store dialog
			// are tried instead.
			context.startActivity(pdfIntent);
		} 
		catch (ActivityNotFoundException noGenericPdfHandler) 
		{
			openUsingAdobe(context, contentUri);
		}
	}

	public void runIntent(Context context)
	{
		Resources res = context.getApplicationContext().getResources();
		String assetName = res.getString(R.string.Pdf70970_pdf);

		if (assetName.isEmpty()) return;

		boolean success = createActivityFolder(context);
		if (success)
		{
			// The copy goes directly into the files directory under the asset name, next to the
			// folder checked above rather than in it.
			File providerFile = new File(context.getFilesDir(), assetName);
			success = createProviderFile(context, assetName, providerFile);	
			if (success)
			{
				// getUriForFile throws IllegalArgumentException for a file outside the paths this
				// authority's configuration declares.
				Uri contentUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", providerFile);
				if (isMoreThanOnePDFReaderInstalled(context, contentUri))
				{
					openUsingGenericViewer(context, contentUri);
				}
				else
				{
					openUsingAdobe(context, contentUri);
				}
			}
		}
	}
}
