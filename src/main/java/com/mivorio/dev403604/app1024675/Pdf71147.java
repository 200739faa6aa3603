/*
 * Copies a PDF bundled as an app asset into internal storage and hands it to a PDF viewer through
 * a FileProvider content URI. runIntent drives the whole path: it reads the asset name from a
 * string resource, ensures a folder exists, copies the asset with createProviderFile, wraps the
 * copy in a content URI, then asks the package manager whether any activity can view it. With a
 * match it sends a generic ACTION_VIEW intent; otherwise it sends one aimed at a fixed reader
 * package. If that package cannot be started, a dialog offers to open an app store. The class
 * holds no fields, so each call stands on its own.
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

@SuppressWarnings("all")
public class Pdf71147 
{ 
	// copies the asset into the given file so it can be shared through the FileProvider
	private boolean createProviderFile(Context context, String assetName, File file)
	{
		// Removes any earlier copy so the file ends up holding only this asset's bytes.
		if (file.exists()) 
			file.delete();
			
		// Both streams start null so the finally block can close whichever were opened; close
		// skips nulls, as when open throws before os exists.
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = context.getAssets().open(assetName);
			os = new FileOutputStream(file);
	
			// Copies in 1 KB chunks until read returns -1 at end of stream; writing only count
			// bytes means a short last chunk (300 bytes of a 2,348-byte asset after two full
			// chunks) carries no stale buffer bytes.
			byte[] bytes = new byte[1024];
			int count;
			while ((count = is.read(bytes)) > 0)
			{
				os.write(bytes, 0, count);
				
			}
	
			return true;
			
		}
		catch (IOException e)
		{
			// An IOException from opening, creating, reading or writing is only logged and becomes
			// a false return, which stops runIntent before any URI is built.
			e.printStackTrace();
		}
		finally
		{
			close(is);
			close(os);
		}
		return false;
	}

	/**
	 * Logs and swallows the IOException from close, so a failure closing the input cannot keep the
	 * output from being closed next.
	 */
	private void close(Closeable cl)
	{
		if (cl == null) 
			return;

		try { cl.close(); }
		catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * True when the Pdf71147 folder under the app's files directory already exists or was just
	 * created; runIntent goes no further on false.
	 */
	private boolean createActivityFolder(Context context)
	{
		File folder = new File(context.getFilesDir() + File.separator + "Pdf71147");
		return folder.exists() || folder.mkdirs();
	}
	
	/**
	 * Carries no permission grant; it serves both as the query probe in
	 * isMoreThanOnePDFReaderInstalled and as the base of the fixed-package intent, which adds the
	 * read grant itself.
	 */
	private Intent getBasePDFIntent(Uri uri)
	{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/pdf");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	/**
	 * Adds FLAG_GRANT_READ_URI_PERMISSION, which the receiving app needs to read a FileProvider
	 * content URI; setFlags replaces any existing flags rather than adding to them.
	 */
	private Intent getDataAndTypePDFIntent(Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	// true when at least one activity can view the PDF
	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri)
	{ 
		boolean result = false;
		if (context != null)
		{
			PackageManager packageManager = context.getPackageManager();
			Intent testIntent = getBasePDFIntent(uri);

			// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
			// implicit startActivity could reach; a null or empty list leaves result false.
			List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list != null && !list.isEmpty())  
				result = true;
		} 
		return result;
	}

	/**
	 * Restricts the intent to one fixed package, so only that reader is asked to open the URI; an
	 * ActivityNotFoundException from startActivity leads to the install prompt.
	 */
	void openUsingAdobe(final Context context, Uri uri)
	{
		if (context == null && uri == null)
			return;

		Intent intent = getBasePDFIntent(uri);
		intent.setPackage("com.adobe.reader");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try
		{
			context.startActivity(intent);

		} 
		// Adobe Reader is not available: offer to install it
		catch (ActivityNotFoundException anf)
		{
			try 
			{
				 android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(context);

			     alertDialog.setTitle("Adobe Reader").setCancelable(true);
			     alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
			     {
                  public void onClick(DialogInterface dialog, int which) 
                  {
                      // The store link opened depends on StoreLauncher's checks, tested in order,
                      // with the last branch used when neither earlier check holds; each openStore
                      // call gets a store URI and a web address.
                      if (StoreLauncher.isAmazonStore())
                      {
                      	  // install the reader from amazon market
                    	   StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                      }
                      else if (StoreLauncher.isSamsungStore())
                      {
                      	  // install the reader from samsung galaxy
                    	   String uri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
  			   				// go to the store
                    	   StoreLauncher.openStore(context, uri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
  			   				 
                      }
                      else
                      {
                    	  // install the reader from google
                    	  StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                      }
                  }
              });

                  alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
                  {
                  public void onClick(DialogInterface dialog, int which) 
                      {
                         dialog.cancel();
                          // user gives up -- no PDF reader for this document
                      }
                 });

                 // Show the alert.
                 alertDialog.create().show();

			} 
			catch (ActivityNotFoundException e1)
			{

				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Tries any activity that accepts the granted intent; only when none can start does the same
	 * URI go to openUsingAdobe, so a device with no viewer ends at the install dialog.
	 */
	void openUsingGenericViewer(final Context context, Uri uri)
	{ 
		if (context == null && uri == null)
			return;
		
		Intent intent = getDataAndTypePDFIntent(uri);

		try
		{
			context.startActivity(intent);

		} 
		catch (ActivityNotFoundException e)
        {
			// no generic PDF viewer could handle it, fall back to the Adobe reader
			openUsingAdobe(context, uri);
        }
	}

	public void runIntent(Context context)
	{
		String strFileName;	// file has been added as an asset (resource file)

		// The asset name comes from the Pdf71147_pdf string resource; an empty value skips
		// everything, touching no folder, file or intent.
		strFileName = context.getApplicationContext().getResources().getString(R.string.Pdf71147_pdf);
		if (!"".equals(strFileName))
		{
		  if (createActivityFolder(context))
		  {
		    // The copy keeps the asset's name inside the files directory, e.g. asset guide.pdf
		    // becomes files/guide.pdf; FileProvider can only build a URI for it if its paths
		    // configuration covers that directory.
		    File file = new File(context.getFilesDir(), strFileName);
		    if (createProviderFile(context, strFileName, file))
		    {
			  // the authority must match the provider's android:authorities attribute exactly
    		  Uri fileUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", file);

			  // With at least one matching activity the generic, granted intent is used; with
			  // none, the fixed reader package is tried directly.
			  if (isMoreThanOnePDFReaderInstalled(context, fileUri))
			     openUsingGenericViewer(context, fileUri);
		      else
		    	 openUsingAdobe(context, fileUri);
	       }
		  }
		}
	}	
}
