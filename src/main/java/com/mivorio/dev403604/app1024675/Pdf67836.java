/*
 * Extracts a bundled PDF from assets to the app's files directory and hands it to a viewer app.
 * runIntent is the single public entry: it resolves the asset name from resources, copies the
 * file, builds a FileProvider URI, and chooses between openUsingGenericViewer and openUsingAdobe
 * by asking the PackageManager whether any PDF viewer exists. A failed open cascades from the
 * generic viewer to the fixed reader package and then to a store dialog. The class has no fields
 * and each step receives what it needs as arguments.
 */
package com.mivorio.dev403604.app1024675;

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

public class Pdf67836
{

    /**
     * Tolerates null because either stream may be unassigned when an exception fires early;
     * printing close errors keeps the second close running.
     */
    private void close(Closeable closeable)
    {
        if ( closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context)
    {
        File directory = new File(context.getFilesDir() + File.separator + "Pdf67836");
        return directory.exists() || directory.mkdirs();
    }

    /**
     * An existing file is deleted first, then the asset is streamed into it; any IOException from
     * open, read or write makes the method return false.
     */
    private boolean createProviderFile(Context context, String providerString, File providerFile)
    {
        if (providerFile.exists())
        {
            providerFile.delete();
        }

        InputStream in = null;
        OutputStream out = null;

        try
        {
            in = context.getAssets().open(providerString);
            out = new FileOutputStream(providerFile);

            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read reports -1; a 3000-byte asset takes three
            // passes of 1024, 1024 and 952 bytes.
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        } finally
        {
            close(in);
            close(out);
        }

        return true;
    }

    /**
     * Carries no permission flag, so it serves for the PackageManager query and is extended with
     * addFlags before the single-package attempt.
     */
    private Intent getBasePDFIntent(Uri path)
    {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);

        return pdfIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri path)
    {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);

        return pdfIntent;
    }

    /**
     * True as soon as the query list holds one entry, so one installed viewer is enough; a null
     * context skips the query and yields false.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri path)
    {
        boolean result = false;
        if (context != null)
        {
            Intent intent = getBasePDFIntent(path);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfoList != null && !resolveInfoList.isEmpty())
            {
                result = true;
            }
        }

        return result;
    }

    void openUsingAdobe(final Context context, Uri path)
    {
        if (context == null && path == null)
        {
            return;
        }

        Intent intent = getBasePDFIntent(path);

        // The read grant is added with addFlags so the category and data set by getBasePDFIntent
        // stay intact.
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            context.startActivity(intent);      // Try to open with Adobe Reader if installed
            return;
        } catch (android.content.ActivityNotFoundException e)
        {
            // Adobe not installed
        }

        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Adobe Reader").setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // StoreLauncher chooses the store; each branch passes an app-scheme
                            // link and a web fallback link to openStore.
                            if (StoreLauncher.isAmazonStore())
                            {
                                StoreLauncher.openStore(
                                        context,
                                        "amzn://apps/android?p=com.adobe.reader",
                                        "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreLauncher.isSamsungStore())
                            {
                                String url = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else
                            {
                                StoreLauncher.openStore(
                                        context,
                                        "market://details?id=com.adobe.reader",
                                        "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            AlertDialog pdfAppListDialog = builder.create();
            pdfAppListDialog.show();
        } catch (android.content.ActivityNotFoundException e)
        {
            Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts whichever viewer the system resolves for the granted intent; on
     * ActivityNotFoundException it retries through openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri path)
    {
        if (context == null && path == null)
        {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(path);

        try
        {
            context.startActivity(intent);
            return;
        } catch (android.content.ActivityNotFoundException e)
        {
            // Generic viewer not installed
        }

        // Try AdobeReader
        openUsingAdobe(context, path);
    }

    public void runIntent(Context context)
    {
        Context appContext = context.getApplicationContext();
        // This resource string is both the asset name and the output file name, so it must match
        // an entry under assets exactly.
        String fileName = appContext.getResources().getString(R.string.Pdf67836_pdf);

        if (!"".equals(fileName) && createActivityFolder(context))
        {
            File file = new File(context.getFilesDir(), fileName);

            if (createProviderFile(context, fileName, file))
            {
                // Throws IllegalArgumentException unless the authority names a FileProvider
                // declared for the app and the file lies under one of its configured paths.
                Uri path = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", file);

                // True for one or more viewers, so openUsingAdobe below runs only when none
                // resolves.
                boolean displayViewerList = isMoreThanOnePDFReaderInstalled(context, path);

                if (displayViewerList)
                {
                    openUsingGenericViewer(context, path);
                    return;
                }

                openUsingAdobe(context, path);
            }
        }

    }

}
