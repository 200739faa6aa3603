/*
 * Copies a PDF asset, named by a string resource, into the app's internal files directory and asks
 * the system to show it. runIntent runs the steps in order: read the asset name, ensure a
 * per-class folder exists, copy the asset, wrap the copy in a FileProvider content URI, then pick
 * a viewer path. If any activity resolves a PDF view intent, the general viewer path is tried
 * first and falls back to the pinned-package path. If the pinned package cannot start, a dialog
 * offers a store page chosen by StoreLauncher. A failed name, folder or copy step returns early
 * with no message shown.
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

public class Pdf71166 {
  public void runIntent(final Context context) {
    // The resource value serves both as the asset path and as the file name under getFilesDir(),
    // so a name such as docs/a.pdf also needs a docs folder under files.
    final String assetString = context.getApplicationContext().getResources().getString(R.string.Pdf71166_pdf);
    if (assetString.equals(""))
      return;
    if (!createActivityFolder(context))
      return;
    // The copy lands directly under getFilesDir(), and the FileProvider path configuration must
    // cover it or getUriForFile throws IllegalArgumentException.
    final File file = new File(context.getFilesDir(), assetString);
    if (!createProviderFile(context, assetString, file))
      return;
    // The authority must match the provider declared in the manifest; other apps can read the
    // content URI only once read permission is granted on the intent.
    final Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", file);
    if (isMoreThanOnePDFReaderInstalled(context, uri))
      openUsingGenericViewer(context, uri);
    else
      openUsingAdobe(context, uri);
  }

  /**
   * Returns true when the per-class folder already exists or mkdirs creates it; false stops
   * runIntent before the copy.
   */
  private boolean createActivityFolder(final Context context) {
      final File activityPath = new File(context.getFilesDir() + File.separator + "Pdf71166");

      if (activityPath.exists()) {
          return true;
      }

      return activityPath.mkdirs();
  }

  private boolean createProviderFile(final Context context, final String assetString, final File file) {
      // Removing an earlier copy means each call writes a fresh copy of the asset.
      if (file.exists()) {
          file.delete();
      }
      boolean success = false;
      InputStream inputStream = null;
      OutputStream outputStream = null;
      try {
          inputStream = context.getAssets().open(assetString);
          outputStream = new FileOutputStream(file);
          // Copies in 1 KB chunks; a 2,500-byte asset is written as 1024, 1024, then 452 bytes,
          // and the next read returns -1, ending the loop.
          byte[] buffer = new byte[1024];
          int length;
          while ((length = inputStream.read(buffer)) > 0) {
              outputStream.write(buffer, 0, length);
          }
          // Only reached when every read and write finished without IOException; a missing asset
          // or an unwritable file leaves success false.
          success = true;
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          // Both streams are closed even after a failure, and close skips one that was never
          // opened and is still null.
          close(inputStream);
          close(outputStream);
      }

      return success;
  }

  /**
   * An IOException on close is printed and swallowed so it cannot replace the copy result returned
   * by createProviderFile.
   */
  private void close(Closeable closeable) {
      if (closeable == null) {
          return;
      }

      try {
          closeable.close();
      } catch (IOException e) {
          e.printStackTrace();
      }
  }

  /**
   * Builds the base view intent and asks the PackageManager for default-category matches; a null
   * context yields false.
   */
  boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
    if (context != null) {
      // Create the base PDF intent
      final Intent intent = getBasePDFIntent(uri);
      // Query the PackageManager which activities can handle this intent
      final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      // Check if there are more than zero PDF activities installed
      return activities != null && !activities.isEmpty();
    }
    return false;
  }

  /**
   * Sends the read-granting view intent with no package set, so the system picks the handler; if
   * none starts, openUsingAdobe is tried.
   */
  void openUsingGenericViewer(Context context, Uri uri) {
    if (context != null || uri != null) {
      final Intent intent = getDataAndTypePDFIntent(uri);
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        // There are NO activities in the system which can handle the inline view PDF
        openUsingAdobe(context, uri);
      }
    }
  }

  void openUsingAdobe(Context context, Uri uri) {
    if (context != null || uri != null) {
      // Starts from the base intent and pins it to one package; startActivity throws
      // ActivityNotFoundException when that package has no matching activity.
      final Intent intent = getBasePDFIntent(uri);
      intent.setPackage("com.adobe.reader");
      // addFlags keeps any existing flags and adds the read grant, without which the pinned
      // package could not open the content URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        // Adobe Reader is not installed
        // Offer to open a store page for the Adobe reader
        try {
          // The support-library builder needs a context that can host a dialog and uses an
          // AppCompat theme.
          final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
          builder.setTitle("Adobe Reader")
            .setCancelable(true)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
              {
                public final void onClick(DialogInterface dialog, int which)
                {
                  // StoreLauncher's checks run in a fixed order and the first true one picks the
                  // URI pair handed to openStore; the last branch covers every other case.
                  if (StoreLauncher.isAmazonStore())
                    StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                  else if (StoreLauncher.isSamsungStore())
                  {
                    // This branch builds its first URI through getSamsungStoreUri instead of a
                    // literal.
                    final String samsung = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                    StoreLauncher.openStore(context, samsung, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                  }
                  else
                    StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                }
              })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
              {
                public final void onClick(DialogInterface dialog, int which)
                {
                  // Cancelling closes the dialog without opening any store.
                  dialog.cancel();
                }
              });
          builder.create().show();
        } catch (ActivityNotFoundException marketNotFoundException) {
          // Shows the market_not_installed text briefly when ActivityNotFoundException escapes the
          // dialog block.
          Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Serves both the resolver query and the pinned-package intent; callers that launch it must add
   * the read grant themselves.
   */
  private Intent getBasePDFIntent(Uri uri) {
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/pdf");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  /**
   * setFlags replaces every flag, which costs nothing here because the intent is newly built.
   */
  private Intent getDataAndTypePDFIntent(Uri uri) {
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/pdf");
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }
}
