/*
 * Copies a PDF named by a string resource from the app's assets into internal storage and asks the
 * system to open it through a FileProvider content URI. runIntent runs each step in order: read
 * the name, make sure a folder named after the class exists, copy the asset, build the URI, then
 * query for PDF viewers. If a viewer exists, it sends a plain view intent and falls back to
 * openUsingAdobe if that fails. If none exists, openUsingAdobe targets one fixed package, and if
 * that package is missing it shows a dialog whose yes button hands store URIs to StoreLauncher. No
 * state is kept between calls.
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

public class Pdf70995
{
	/**
	 * Closes each non-null stream in turn. A failing close is only logged, so the remaining
	 * streams still get their close attempt.
	 */
	private void close(Closeable... streams)
	{
		for(Closeable stream:streams)
		{
			if(stream == null)
				continue;
			try
			{stream.close();}
			catch(IOException e)
			{e.printStackTrace();}
		}
	}

	private boolean createActivityFolder(Context context)
	{
		File destFile = new File(context.getFilesDir() + File.separator + "Pdf70995");
		return destFile.exists() || destFile.mkdirs();
	}

	private boolean createProviderFile(final Context context, final String fileName, File destFile)
	{
		boolean result = false;
		InputStream input = null;
		OutputStream output = null;
		try
		{
			if (destFile.exists())
			{
				destFile.delete();
			}
			input = context.getAssets().open(fileName);
			output = new FileOutputStream(destFile);
			// Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte asset is
			// read as 1024, 1024 and then 452 bytes.
			byte[] buffer = new byte[1024];
			int length;
			while ((length = input.read(buffer)) > 0)
			{
				output.write(buffer, 0, length);
			}
			// Reached only when both streams opened and the whole copy finished. Any IOException
			// leaves result false, so runIntent skips opening.
			result = true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(input, output);
		}
		return result;
	}
	
	private Intent getBasePDFIntent(Uri pdfFileUri)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(pdfFileUri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
	
	private Intent getDataAndTypePDFIntent(Uri pdfFileUri)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(pdfFileUri, "application/pdf");
		// setFlags replaces all flags with just the read grant, which lets the receiving viewer
		// read this app's content URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
	
	/**
	 * Returns true as soon as at least one activity matches a default-category PDF view intent. A
	 * null context, or a null or empty result, gives false.
	 */
	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri pdfFileUri)
	{
		if (null != context)
		{
			 Intent intent = getBasePDFIntent(pdfFileUri);

			final PackageManager pm = context.getPackageManager();
			List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return  null != infoList && !infoList.isEmpty();
		}
		return false;
	}
	
	void openUsingAdobe(final Context context, Uri pdfFileUri)
	{
		if (null != context || null != pdfFileUri)
		{
			Intent intent = getBasePDFIntent(pdfFileUri);
			// Pinning the package makes startActivity throw ActivityNotFoundException when that
			// app is absent, and that exception is what brings up the install dialog.
			intent.setPackage("com.adobe.reader");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try
			{
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException ex)
			{
				try
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
					builder.setTitle("Adobe Reader")
					.setCancelable(true)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						// Tests StoreLauncher's store checks in order and passes the first
						// matching URI pair to StoreLauncher.openStore, using the last pair when
						// no check matches.
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Send the user to the matching app store to install Adobe Reader
							if(StoreLauncher.isAmazonStore())
							{
								StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
										"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
							}
							else if(StoreLauncher.isSamsungStore())
							{
								String query = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
								StoreLauncher.openStore(context, query, "http://www.samsungapps.com/topApps/search.as?q=PDF");
							}
							else
							{
								StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
							}
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
					builder.create().show();
				}
				catch (ActivityNotFoundException exx)
				{
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	void openUsingGenericViewer(final Context context, final Uri pdfFileUri)
	{
		if (null != context || null != pdfFileUri)
		{
			final Intent intent = getDataAndTypePDFIntent(pdfFileUri);
			try
			{
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException ex)
			{
				openUsingAdobe(context, pdfFileUri);
			}
		}
	}

	public void runIntent(Context context)
	{
		final Context c = context;
		final String fileName = c.getApplicationContext().getResources().getString(R.string.Pdf70995_pdf);
		// An empty resource value means there is nothing to open, so the method returns before
		// touching storage.
		if("".equalsIgnoreCase(fileName))
			return;

		if(!createActivityFolder(c))
			return;

		// The copy sits directly under the files directory with the resource value as its name.
		// For example, "guide.pdf" is read from assets/guide.pdf and written to
		// filesDir/guide.pdf.
		File destFile = new File(c.getFilesDir(), fileName);
		if(createProviderFile(c, fileName, destFile))
		{
			// getUriForFile throws IllegalArgumentException when the file is outside the paths the
			// provider declares for this authority, so the destination and those paths must agree.
			Uri providerpath = FileProvider.getUriForFile(c, "com.mivorio.dev403604.app1024675", destFile);
			if(isMoreThanOnePDFReaderInstalled(c, providerpath))
			{
				openUsingGenericViewer(c, providerpath);
			}
			else
			{
				openUsingAdobe(c, providerpath);
			}
		}
	}
}
