/*
 * Opens a PDF shipped in the app's assets. runIntent reads the asset name from a string resource,
 * makes sure a folder exists under the files directory, copies the asset into the files directory
 * and wraps the copy in a FileProvider content URI. It then asks the package manager whether any
 * activity can view PDFs: if one can, it sends a generic view intent with a read grant, and if
 * none can, it targets the Adobe Reader package directly. When that launch fails, a dialog offers
 * an app store chosen through StoreLauncher.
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

public class Pdf_1579360215_6d6189678b
{

	/* **************************************************************************************** */
	/* **************************************************************************************** */
	/* Private helper methods */
	private void close(Closeable c)
	{
		// Null is accepted so the finally block in createProviderFile can close a stream that was
		// never opened. A failing close is logged and swallowed so the second stream still gets
		// closed.
		if (c == null)
		{
			return;
		}
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private boolean createActivityFolder(Context context)
	{
		File dir = new File(context.getFilesDir() + File.separator + "Pdf_1579360215_6d6189678b");
		// Succeeds when the folder already exists or was just created. runIntent only goes on to
		// the copy when this returns true.
		return dir.exists() || dir.mkdirs();
	}

	private boolean createProviderFile(Context context, String sourceName, File dest)
	{

		// Any earlier copy is removed first, so each call rewrites the file from the current
		// asset.
		if (dest.exists())
		{
			dest.delete();
		}

		InputStream input = null;
		OutputStream output = null;
		try
		{
			input = context.getAssets().open(sourceName);
			output = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int read;
			// Copies in 1024-byte chunks until read returns -1 at end of stream. For example, a
			// 2500-byte asset is written as 1024, 1024 and then 452 bytes.
			while ((read = input.read(buffer)) > 0)
			{
				output.write(buffer, 0, read);
			}
			// The finally block still runs after this return, so both streams are closed before
			// the caller sees true. An IOException from open, read or write skips to the false
			// below.
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(input);
			close(output);
		}
		return false;
	}

	/**
	 * Serves both the package-manager query and the Adobe launch. It has no permission flag, so
	 * openUsingAdobe adds the read grant itself.
	 */
	private Intent getBasePDFIntent(Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private Intent getDataAndTypePDFIntent(Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// setFlags replaces all flags rather than adding one, leaving only the read grant the
		// viewer needs for the FileProvider URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri)
	{
		if (context != null)
		{
			Intent intent = getBasePDFIntent(uri);
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> activities =
					packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// Gives true as soon as one activity matches a default-category PDF view intent. A
			// null or empty list gives false, and so does a null context.
			return !(activities == null || activities.isEmpty());
		}
		return false;
	}

	void openUsingAdobe(final Context context, Uri uri)
	{
		if (context != null || uri != null)
		{

			Intent intent = getBasePDFIntent(uri);
			// Pinning the intent to one package makes startActivity throw
			// ActivityNotFoundException when that app is absent, which leads to the store dialog.
			intent.setPackage("com.adobe.reader");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			//try to launch Adobe Reader directly
			try
			{
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException ex)
			{
				// Adobe Reader is not installed, so offer to get it from an app store
				try{
					android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(context);
					alertDialog.setTitle("Adobe Reader")
							.setCancelable(true)
							.setPositiveButton( android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick( DialogInterface dialog, int id ) {

											// Store order is Amazon, then Samsung, otherwise
											// Google Play. Each openStore call passes a
											// store-scheme URI and a web URL.
											if (StoreLauncher.isAmazonStore()){

												StoreLauncher.openStore(context,
														"amzn://apps/android?p=com.adobe.reader",
														"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
											} else {

												if (StoreLauncher.isSamsungStore()) {

													String sStoreURI = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
													StoreLauncher.openStore(context, sStoreURI,
															"http://www.samsungapps.com/topApps/search.as?q=PDF");
												} else {

													StoreLauncher.openStore(context,
															"market://details?id=com.adobe.reader",
															"https://play.google.com/store/apps/details?id=com.adobe.reader");
												}
											}
										}}) // end positive button
							.setNegativeButton( android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick( DialogInterface dialog, int id ) { 
											dialog.cancel(); 
										}});
					alertDialog.create().show();
				} catch (ActivityNotFoundException ane) {
					// This catch only covers building and showing the dialog. The openStore calls
					// run later from onClick, outside this try.
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Falls back to the Adobe path only when no activity accepts the generic intent, so a device
	 * with no viewer ends at the store dialog.
	 */
	void openUsingGenericViewer(Context context, Uri uri)
	{
		if (context != null || uri != null)
		{
			Intent intent = getDataAndTypePDFIntent(uri);
			try
			{
				//let any installed PDF viewer open the file
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException ex)
			{
				//if no known app is installed use the Adobe Reader workflow
				openUsingAdobe(context, uri);
			}
		}
	}


    public void runIntent(Context context)
	{
        // The application context is used only for this resource lookup. The copy, the URI and
        // every launch use the passed context, which also builds the AlertDialog.
        Context appContext = context.getApplicationContext();

		// An empty resource string means no PDF is configured, and the method then does nothing.
		String fileName = appContext.getResources().getString(R.string.Pdf_1579360215_6d6189678b_pdf);

		//ensure we have configured a PDF
		if (!"".equals(fileName))
		{
			//ensure the activity folder exists
			if (createActivityFolder(context))
			{
				// The asset name is reused as the file name directly under the files directory.
				File providerFile = new File(context.getFilesDir(), fileName);
                //copy the PDF file to device
                if (createProviderFile(context, fileName, providerFile))
                {
					//create a URI to the local copy of our file
					Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", providerFile);

					// With at least one matching viewer the generic intent is sent. With none, the
					// Adobe path runs and normally ends at the store dialog.
					if (isMoreThanOnePDFReaderInstalled(context, uri))
					{
						openUsingGenericViewer(context, uri);
					}
					else
					{
						openUsingAdobe(context, uri);
					}
                }
			}
        }

	}

}
