/*
 * Copies a PDF bundled as an app asset into the app's private files directory and hands it to an
 * external viewer. runIntent drives every step: it reads the asset name from a string resource,
 * makes a folder, and copies the asset with createProviderFile. It then wraps the copy in a
 * FileProvider content URI and queries the package manager to choose between
 * openUsingGenericViewer and openUsingAdobe. The generic path falls back to the package-restricted
 * one when startActivity finds no activity, and that one offers a store dialog. The class keeps no
 * fields, so calls share no state.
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

public class Pdf_1579359663_708dd34a2e {
    /**
     * Null is accepted so the finally block can pass a stream that was never opened. An
     * IOException is only printed, so failing to close one stream still lets the other be closed.
     */
    private void close(Closeable closeable) {
        try {
            if (closeable == null) {
                return;
            }
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context) {
        File f = new File(context.getFilesDir() + File.separator + "Pdf_1579359663_708dd34a2e");
        return (f.exists() || f.mkdirs());
    }

    private boolean createProviderFile(Context context, String fileName, File target) {
        InputStream is = null;
        OutputStream out = null;
        if (target.exists()) {
            target.delete();
        }

        try {
            // open the bundled asset
            is = context.getAssets().open(fileName);
            // create a write access
            out = new FileOutputStream(target);

            // The asset is copied in 1024-byte chunks until read returns -1. A 2500-byte asset is
            // written as 1024, 1024 and 452 bytes, and only len bytes of each read are written.
            byte[] buffer = new byte[1024];
            int len;
            while (( len = is.read(buffer) ) > 0) {
                out.write(buffer, 0, len);
            }

            // This is reached only after the whole asset was copied. A missing asset or a write
            // error lands in the catch and returns false, which makes runIntent stop before
            // opening anything.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(is);
            close(out);
        }
    }

    /**
     * Builds a bare ACTION_VIEW intent with no grant flag. It is the query in
     * isMoreThanOnePDFReaderInstalled and, once a package and a flag are added, the launch intent
     * in openUsingAdobe.
     */
    private Intent getBasePDFIntent(Uri data) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(data, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri data) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(data, "application/pdf");
        // setFlags leaves only the read grant on this fresh intent. The grant lets the receiving
        // app open a content URI that points into this app's private storage.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    boolean isMoreThanOnePDFReaderInstalled(final Context context, Uri data) {
        if (context != null) {
            Intent pdfIntent = getBasePDFIntent(data);
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Returns true once any activity matches under MATCH_DEFAULT_ONLY, so one installed
            // viewer is enough to take the generic path. A null context gives false.
            return resolveInfoList != null && !resolveInfoList.isEmpty();
        } else {
            return false;
        }
    }

    void openUsingAdobe(final Context context, Uri data) {
            if (context != null || data != null) {
                Intent pdfIntent = getBasePDFIntent(data);
                // Because the intent is limited to one package, startActivity throws
                // ActivityNotFoundException when that package is absent, which leads to the dialog
                // below.
                pdfIntent.setPackage("com.adobe.reader");
                pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                // Adobe Reader is not installed.
                // Display a dialog box.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    // The StoreLauncher checks run in this order and the first
                                    // true one wins. When neither is true, the last pair of URI
                                    // strings goes to openStore.
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                                "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String packageFile = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, packageFile, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                                "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog pdfReaderDialog = builder.create();
                    pdfReaderDialog.show();
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    void openUsingGenericViewer(Context context, Uri data) {
        if (context != null || data != null) {
            Intent pdfIntent = getDataAndTypePDFIntent(data);
            try {
                // When no activity accepts the PDF intent, the package-restricted attempt runs
                // next and ends in the store dialog if it fails too.
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                // We definitively need Adobe Reader !
                openUsingAdobe(context, data);
            }
        }
    }

    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String pdf_0 = res.getString(R.string.Pdf_1579359663_708dd34a2e_pdf);
        Uri data;
        // An empty asset name or a failed folder creation ends the call with nothing shown.
        if (!"".equals(pdf_0) && createActivityFolder(context)) {
            File outputFile = new File(context.getFilesDir(), pdf_0);
            if (createProviderFile(context, pdf_0, outputFile)) {
                // The authority must match the FileProvider declared in the manifest, and the file
                // must lie under one of its configured paths. Otherwise getUriForFile throws
                // IllegalArgumentException.
                data = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", outputFile);
                // With at least one matching viewer the intent goes out without a package. With
                // none, the code goes straight to the package-restricted attempt.
                if (isMoreThanOnePDFReaderInstalled(context, data)) {
                    openUsingGenericViewer(context, data);
                } else {
                    openUsingAdobe(context, data);
                }
            }
        }
    }

}
