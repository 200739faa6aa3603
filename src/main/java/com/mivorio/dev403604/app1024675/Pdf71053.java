/*
 * Copies one PDF from the app's assets into internal storage and asks the system to show it.
 * runIntent runs each step in order: it reads the asset name from a string resource, makes sure a
 * folder exists, copies the asset, wraps the copy in a FileProvider content URI and picks a launch
 * path. If at least one activity answers a PDF view intent, a generic view is tried and falls back
 * to a view pinned to one reader package. Otherwise the pinned view is tried directly, and if it
 * fails a dialog offers a store page. No fields are kept; the copied file and its URI carry the
 * state between steps.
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

public class Pdf71053
{
	/**
	 * Ignores null, which a stream variable still holds if opening it failed, and logs instead of
	 * rethrowing, so a failed close cannot stop the second close in the caller's finally block.
	 */
	private void close(final Closeable closeable)
	{
		if(closeable == null)
		{
			return;
		}

		try
		{
			closeable.close();
		}
		catch(final IOException e)
		{
			e.printStackTrace();
		}
	}

	private boolean createActivityFolder(final Context context)
	{
		final String activityPath = context.getFilesDir() + File.separator + "Pdf71053";

		final File base = new File(activityPath);

		// True if the folder already exists or mkdirs created it; false stops runIntent before any
		// copy is made.
		return(base.exists() || base.mkdirs());
	}

	/**
	 * Returns true only when the whole asset was copied without an IOException; a missing asset or
	 * a write error gives false and may leave a partial file behind.
	 */
	private boolean createProviderFile(final Context context, final String fileName, final File file)
	{
		boolean copied = false;

		// If a file already exists ensure we start fresh by deleting it
		// before we copy the file
		if(file.exists())
		{
			file.delete();
		}

		InputStream in = null;
		OutputStream out = null;

		try
		{
			in = context.getAssets().open(fileName);
			out = new FileOutputStream(file);

			// Copies in 1024-byte chunks, so a 2500-byte asset is written as 1024, 1024 and 452
			// bytes; writing only the read count keeps stale buffer bytes out of the last chunk.
			final byte[] buf = new byte[1024];

			int read;
			while((read = in.read(buf)) > 0)
			{
				out.write(buf, 0, read);
			}

			// Reached only after read returns -1, so any exception leaves the result false.
			copied = true;
		}
		catch(final IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(in);
			close(out);
		}

		return copied;
	}

	private Intent getBasePDFIntent(final Uri filePathUri)
	{
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(filePathUri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	/**
	 * Same view intent as getBasePDFIntent plus a read grant, so the receiving app can open the
	 * content URI.
	 */
	private Intent getDataAndTypePDFIntent(final Uri filePathUri)
	{
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(filePathUri, "application/pdf");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	/**
	 * Despite its name, returns true when one or more activities match the plain view intent; a
	 * null context or an empty result gives false.
	 */
	boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri filePathUri)
	{
		// Get a list of PDF applications installed (or one that will handle the scheme of a PDF)
		// so that we can check if we need to only try the generic view
		// or the direct approach to Adobe Reader
		boolean isMoreThanOnePDFReaderInstalled = false;

		final Intent pdfIntentFilter = getBasePDFIntent(filePathUri);

		if(context != null)
		{
			final PackageManager pm = context.getPackageManager();

			final List<ResolveInfo> intentActivities = pm.queryIntentActivities(pdfIntentFilter, PackageManager.MATCH_DEFAULT_ONLY);

			isMoreThanOnePDFReaderInstalled = (intentActivities != null && !intentActivities.isEmpty());
		}

		return isMoreThanOnePDFReaderInstalled;
	}

	void openUsingAdobe(final Context context, final Uri filePathUri)
	{
		if(context == null && filePathUri == null)
		{
			return;
		}

		// Starts from the plain intent, pins one package and adds the read grant; a missing
		// package makes startActivity throw ActivityNotFoundException.
		final Intent intent = getBasePDFIntent(filePathUri);
		intent.setPackage("com.adobe.reader");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try
		{
			context.startActivity(intent);
		}
		catch(final ActivityNotFoundException e)
		{
			try
			{
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public final void onClick(final DialogInterface dialog, final int which)
					{
						// StoreLauncher is asked which store is in use, in this order; each
						// openStore call gets a store-scheme URI and a web address.
						if(StoreLauncher.isAmazonStore())
						{
							StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
						}
						else if(StoreLauncher.isSamsungStore())
						{
							final String dealUrl = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
							StoreLauncher.openStore(context, dealUrl, "http://www.samsungapps.com/topApps/search.as?q=PDF");
						}
						else
						{
							StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
						}
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public final void onClick(final DialogInterface dialog, final int whichButton)
					{
						dialog.cancel();
					}
				});

				final android.support.v7.app.AlertDialog dialog = builder.create();
				dialog.show();
			}
			catch(final ActivityNotFoundException e2)
			{
				// Shows the market_not_installed string if ActivityNotFoundException is thrown
				// while the dialog is built or shown.
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*
	Opens the PDF with any installed viewer, falling back
	to Adobe Reader
	 */
	void openUsingGenericViewer(final Context context, final Uri filePathUri)
	{
		if(context == null && filePathUri == null)
		{
			return;
		}

		// No package is set, so any matching viewer may take the intent; if none does, the pinned
		// path runs.
		final Intent intent = getDataAndTypePDFIntent(filePathUri);

		try
		{
			context.startActivity(intent);
		}
		catch(final ActivityNotFoundException anfe)
		{
			openUsingAdobe(context, filePathUri);
		}
	}

	/*
	Copies the PDF from Android Assets into the files directory and opens it,
	using the generic viewer when a PDF reader is installed and Adobe Reader otherwise
	 */
	public void runIntent(final Context context)
	{
		final String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf71053_pdf);

		// The && short-circuits, so an empty name creates no folder and copies nothing.
		if(!"".equals(fileName) && createActivityFolder(context))
		{
			// The copy goes directly into the files directory under the asset's own name.
			final File authorisedFile = new File(context.getFilesDir(), fileName);

			if(createProviderFile(context, fileName, authorisedFile))
			{
				// The authority must match a declared FileProvider whose paths cover this file, or
				// getUriForFile throws IllegalArgumentException.
				final Uri authorisedUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", authorisedFile);

				final boolean isMoreThanOnePDFReaderInstalled = isMoreThanOnePDFReaderInstalled(context, authorisedUri);

				if(isMoreThanOnePDFReaderInstalled)
				{
					openUsingGenericViewer(context, authorisedUri);
				}
				else
				{
					openUsingAdobe(context, authorisedUri);
				}
			}
		}
	}
}
