/*
 * Copies a PDF bundled in the app's assets into internal storage and hands it to a viewer through
 * a FileProvider content URI. runIntent drives the whole path: it reads the asset name from a
 * string resource, checks a directory, copies the asset, builds the URI, then asks PackageManager
 * for activities that can view it. With a match it calls openUsingGenericViewer. With none, or if
 * that start fails, openUsingAdobe targets one fixed package and, when that package is absent,
 * offers an app-store dialog. No fields are kept, so every runIntent call repeats all steps.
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

public class Pdf70981 {
    /**
     * setPackage limits the view intent to one hard-coded package, and the added grant lets that
     * app read the content URI; if the package is missing, ActivityNotFoundException leads to the
     * install dialog instead.
     */
    void openUsingAdobe(final Context context, Uri providerFileUri) {

        if (context != null || providerFileUri != null) {
            Intent generalPdfIntent = getBasePDFIntent(providerFileUri);
            generalPdfIntent.setPackage("com.adobe.reader");
            generalPdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(generalPdfIntent);
            } catch (ActivityNotFoundException e) {
                try{
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // StoreLauncher's checks pick one of three branches in order, the last
                            // when neither check holds; each branch passes openStore an app-scheme
                            // URI first and an http(s) address second.
                            if (StoreLauncher.isAmazonStore()) {
                                final String AMAZON_APP_URL = "amzn://apps/android?p=com.adobe.reader";
                                final String AMAZON_WEB_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                                StoreLauncher.openStore(context, AMAZON_APP_URL, AMAZON_WEB_URL);
                            } else if (StoreLauncher.isSamsungStore()) {
                                final String SAMSUNG_WEB_URL = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, SAMSUNG_WEB_URL, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                final String MARKET_APP_URL = "market://details?id=com.adobe.reader";
                                final String GOOGLE_PLAY_WEB_LINK = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                                StoreLauncher.openStore(context, MARKET_APP_URL, GOOGLE_PLAY_WEB_LINK);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                } catch (ActivityNotFoundException e1) {
                    // Runs only if ActivityNotFoundException is thrown while the dialog is built
                    // or shown.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * No package is set, so the system resolves any matching viewer; if none takes the intent, the
     * same URI falls back to openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri providerFileUri) {
        if (context != null || providerFileUri != null) {
            Intent dataTypePDFIntent = getDataAndTypePDFIntent(providerFileUri);
            try {
                context.startActivity(dataTypePDFIntent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, providerFileUri);
            }
        }
    }

    // True as soon as at least one installed app can view the PDF.
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri providerFileUri) {
        boolean isPdfReaderAvailable = false;
        if (context != null) {
            Intent baseIntent = getBasePDFIntent(providerFileUri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> appsList = packageManager.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // MATCH_DEFAULT_ONLY counts only activities that declare CATEGORY_DEFAULT, which
            // startActivity requires for implicit intents.
            isPdfReaderAvailable = appsList != null && !appsList.isEmpty();
        }
        return isPdfReaderAvailable;
    }

    public void runIntent(Context context) {
        String file = context.getApplicationContext().getResources().getString(R.string.Pdf70981_pdf);
        // An empty resource value gives no asset name, so nothing is copied or opened.
        if("".equals(file)) return;
        if(!createActivityFolder(context)) return;
        File pdf = new File(context.getFilesDir(), file);
        if(!createProviderFile(context, file, pdf)) return;
        // The authority must match a FileProvider declared in the manifest, and the file must sit
        // under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException, which is not caught here.
        Uri providerFileUri = FileProvider.getUriForFile(
                context,
                "com.mivorio.dev403604.app1024675",
                pdf);
        if(isMoreThanOnePDFReaderInstalled(context, providerFileUri)) {
            openUsingGenericViewer(context, providerFileUri);
        } else {
            openUsingAdobe(context, providerFileUri);
        }
    }

    private Intent getBasePDFIntent(Uri providerFileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(providerFileUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * setFlags makes the read-URI grant the only flag; the base intent lacks it because a
     * PackageManager query needs no grant.
     */
    private Intent getDataAndTypePDFIntent(Uri providerFileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(providerFileUri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private boolean createActivityFolder(Context context) {
        File ActivityFolder = new File(context.getFilesDir() + File.separator + "Pdf70981");
        return ActivityFolder.exists() || ActivityFolder.mkdirs();
    }

    private boolean createProviderFile(Context context, String pdfName, File pdfFile) {
        // Removes an earlier copy so each run writes the asset afresh.
        if(pdfFile.exists()) pdfFile.delete();

        boolean created = false;
        InputStream in = null;
        OutputStream out = null;
        // open throws IOException if no asset has this name, which leaves created false.
        try {
            in = context.getAssets().open(pdfName);
            out = new FileOutputStream(pdfFile);
            byte buf[] = new byte[1024];
            int len;
            // read returns -1 at end of stream; a 2500-byte asset is copied as 1024, 1024 and 452
            // bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Set only after the whole copy, so an IOException at any earlier point leaves it
            // false.
            created = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return created;
    }

    private void close(Closeable c) {
        if (c == null) return;
        try {
            // A failing close is only logged, so it never changes createProviderFile's result.
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
