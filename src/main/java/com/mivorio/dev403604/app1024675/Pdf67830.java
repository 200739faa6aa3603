/*
 * Copies a PDF shipped as an asset into the app's files directory and launches a viewer on it
 * through a FileProvider URI. runIntent runs the steps in order: it reads the file name resource,
 * ensures a per-class folder exists, copies the asset and builds the content URI. It then picks a
 * generic view intent when the package manager finds any PDF activity, and a single fixed reader
 * package otherwise. When the fixed reader is missing, a dialog offers to open its store listing.
 * Each call starts fresh with no shared fields.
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
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf67830 {

  /**
   * Skips null and logs close failures, so cleanup never throws out of the copy method.
   */
  private void close(Closeable closeable) {
    if (closeable == null) return;
    try {
      closeable.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Succeeds if the folder named after this class already exists or mkdirs() makes it; on false
   * runIntent stops.
   */
  private boolean createActivityFolder(Context context) {
    File file = new File(context.getFilesDir() + File.separator + "Pdf67830");
    boolean result = false;
    if (file.exists()) result = true; else if (file.mkdirs()) result = true;
    return result;
  }

  /**
   * Copies the asset fully and reports true; any IOException on open, read or write is logged and
   * returns false.
   */
  private boolean createProviderFile(Context context, String fileName, File destinationFile) {
    boolean result = false;
    if (destinationFile.exists()) destinationFile.delete();
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      inputStream = context.getAssets().open(fileName);
      outputStream = new FileOutputStream(destinationFile);
      // Reads until read() returns -1; a 1500-byte asset takes one write of 1024 and one of 476.
      byte[] buffer = new byte[1024];
      while (true) {
        int read = inputStream.read(buffer);
        if (read <= 0) break;
        outputStream.write(buffer, 0, read);
      }
      result = true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Runs on success and failure alike, releasing whichever streams were opened.
      close(inputStream);
      close(outputStream);
    }
    return result;
  }

  private Intent getBasePDFIntent(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/pdf");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  /**
   * setFlags grants read access on the content URI to the receiving viewer; the plain intent lacks
   * this grant.
   */
  private Intent getDataAndTypePDFIntent(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/pdf");
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  /**
   * Returns true for any non-empty query result, even a single match; null context gives false.
   */
  boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
    boolean result = false;
    if (context != null) {
      Intent gotPDF = getBasePDFIntent(uri);
      List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(gotPDF, PackageManager.MATCH_DEFAULT_ONLY);
      if (list != null && !list.isEmpty()) {
        result = true;
      }
    }
    return result;
  }

  void openUsingAdobe(final Context context, final Uri uri) {
    if (context != null || uri != null) {
      Intent intent = getBasePDFIntent(uri);
      // Restricting to one package turns its absence into ActivityNotFoundException, caught just
      // below.
      intent.setPackage("com.adobe.reader");
      // Added so the fixed reader may read the FileProvider URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        try {
          // Offer to install Adobe Reader from the store that matches the device.
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          // The positive handler checks StoreLauncher for a store type and hands openStore an app
          // URI and a web fallback URL.
          builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (StoreLauncher.isAmazonStore()) {
                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
              } else if (StoreLauncher.isSamsungStore()) {
                String market = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                StoreLauncher.openStore(context, market, "http://www.samsungapps.com/topApps/search.as?q=PDF");
              } else {
                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
              }
            }
          }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
          });
          builder.create().show();
        } catch (ActivityNotFoundException e1) {
          Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Any viewer that resolves the granted intent is used; if none can start, the fixed-reader route
   * runs.
   */
  void openUsingGenericViewer(final Context context, final Uri uri) {
    if (context != null || uri != null) {
      Intent intent = getDataAndTypePDFIntent(uri);
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        openUsingAdobe(context, uri);
      }
    }
  }

  public void runIntent(Context context) {
    // The resource value names both the asset and its copy; an empty string ends the call early.
    String filename = context.getApplicationContext().getResources().getString(R.string.Pdf67830_pdf);
    if (!filename.isEmpty()) {
      if (createActivityFolder(context)) {
        File destinationFile = new File(context.getFilesDir(), filename);
        if (createProviderFile(context, filename, destinationFile)) {
          // getUriForFile throws IllegalArgumentException unless this authority belongs to the
          // app's FileProvider and the file sits under one of its paths.
          Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", destinationFile);
          if (isMoreThanOnePDFReaderInstalled(context, uri)) {
            openUsingGenericViewer(context, uri);
          } else {
            openUsingAdobe(context, uri);
          }
        }
      }
    }
  }

}
