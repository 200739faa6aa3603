/*
 * Copies a PDF from the app's assets into internal storage and opens it in an external viewer
 * through a FileProvider content URI. runIntent drives the sequence: it reads the asset name from
 * R.string.Pdf71010_pdf, stops if that name is empty, makes sure a Pdf71010 folder exists, copies
 * the asset into the files directory, then builds the URI. It asks the PackageManager whether any
 * default activity can view PDFs; if one can, a generic view intent is sent, otherwise one fixed
 * reader package is targeted. If that package is missing, a dialog offers a store page. The class
 * has no fields, so each call works only from its Context argument.
 */
package com.mivorio.dev403604.app1024675;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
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

public class Pdf71010 {

    /**
     * Returns true if the subfolder already exists or mkdirs succeeds, and false otherwise;
     * runIntent copies nothing when it gets false. The PDF copy itself is written directly into
     * getFilesDir(), not into this folder.
     */
    private boolean createActivityFolder(Context context) {
        String name = context.getFilesDir() + File.separator + "Pdf71010";

        File dir = new File(name);
        if (dir.exists())
            return true;
        else
            return dir.mkdirs();
    }

    // Copies the named asset into the given file, replacing any previous copy.
    private boolean createProviderFile(Context context, String assetFileName, File file) {
        // Deleting first means a copy left by an earlier run is replaced; the result of delete is
        // not checked.
        if (file.exists())
            file.delete();

        InputStream in = null;
        OutputStream out = null;

        try
        {
            final AssetManager assets = context.getAssets();
            in = assets.open(assetFileName);
            out = new FileOutputStream(file);

            // Copies in 1024-byte chunks until read returns -1 at end of stream; for a 2500-byte
            // asset the loop writes 1024, 1024 and then 452 bytes.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            return true;
        }
        catch (IOException e)
        {
            // A missing asset name or a failed write lands here, and the false result makes
            // runIntent skip building a URI and launching a viewer.
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Runs on success and failure alike; either stream may still be null if opening
            // failed, which close skips.
            close(in);
            close(out);
        }
    }

    /**
     * Never throws to the caller: a null argument is ignored and an IOException from close is only
     * printed.
     */
    private void close(Closeable closeable)
    {
        if (closeable == null)
            return;

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries no read-permission flag; it serves as the resolver query in
     * isMoreThanOnePDFReaderInstalled and as the base for the fixed-package launch, which adds the
     * grant itself.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * setFlags replaces any flags with just the read grant, so whichever viewer handles the
     * content URI may read the copied file.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT; the result is true
     * when at least one matches, and false for a null context or a null or empty list.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            return !(list == null || list.isEmpty());
        }
        return false;
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getBasePDFIntent(uri);
            // setPackage restricts resolution to that single package, so no chooser appears and a
            // missing package raises ActivityNotFoundException.
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder
                            .setTitle("Adobe Reader")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int id) {
                                    // The first StoreLauncher check that passes picks which pair
                                    // of store link and web link goes to openStore; when neither
                                    // passes, the last pair is used.
                                    if (StoreLauncher.isAmazonStore())
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    else if (StoreLauncher.isSamsungStore()) {
                                        // For this branch the store link is built by StoreLauncher
                                        // from the package name instead of being written out.
                                        String storeLink = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, storeLink, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    }
                                    else
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",  "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                    });
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                catch(ActivityNotFoundException e2) {
                    // Reached if building or showing the dialog throws ActivityNotFoundException;
                    // the toast text comes from R.string.market_not_installed.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Lets the system resolve any PDF viewer; if none starts, it falls back to openUsingAdobe,
     * which may end in the store dialog.
     */
    void openUsingGenericViewer(final Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(Context context) {
        // For a resource value such as "manual.pdf", the asset manual.pdf is copied to
        // getFilesDir()/manual.pdf; an empty value makes the whole method do nothing.
        String assetFileName = context.getApplicationContext().getResources().getString(R.string.Pdf71010_pdf);
        if (!"".equals(assetFileName)) {
            if (createActivityFolder(context)) {
                File file = new File(context.getFilesDir(), assetFileName);
                if (createProviderFile(context, assetFileName, file)) {
                    // The authority must match a FileProvider in the manifest whose paths cover
                    // the files directory, otherwise getUriForFile throws
                    // IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", file);
                    // With at least one matching viewer the generic intent is used; with none, the
                    // fixed package is tried directly.
                    if (isMoreThanOnePDFReaderInstalled(context, uri))
                        openUsingGenericViewer(context, uri);
                    else
                        openUsingAdobe(context, uri);
                }
            }
        }
    }
}
