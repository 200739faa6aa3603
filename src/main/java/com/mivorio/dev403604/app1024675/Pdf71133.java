/*
 * Copies a PDF bundled in the app's assets into internal storage and opens it in a viewer through
 * a content URI. runIntent drives the flow. It reads the asset name from R.string.Pdf71133_pdf,
 * makes sure a folder named after the class exists, copies the asset into getFilesDir, and wraps
 * the copy with FileProvider. If any default activity handles application/pdf, a generic
 * ACTION_VIEW intent is launched. Otherwise the intent is pinned to the com.adobe.reader package,
 * and if that fails a dialog offers a store page. No state is kept between calls.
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

public class Pdf71133 {
    /**
     * Closes a stream that may be null, for use in finally blocks; a failing close is only logged,
     * so the second stream still gets closed.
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

    private boolean createActivityFolder(final Context context) {

        // Returns true if the folder already exists or mkdirs succeeds, and runIntent stops when
        // this is false; the PDF itself is written next to this folder, not inside it.
        final File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf71133");
        return activityFolder.exists() || activityFolder.mkdirs();
    }

    // Copies the bundled asset into internal storage so it can be shared through the FileProvider.
    private boolean createProviderFile(final Context context, final String pdf, final File pdfProviderFile) {
        if (pdfProviderFile.exists()) {
            pdfProviderFile.delete();
        }
        boolean success = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(pdf);
            out = new FileOutputStream(pdfProviderFile);
            // Copies in 1 KB chunks: a 2500-byte asset typically reads as 1024, 1024 and 452
            // bytes, then read returns -1 and the loop ends.
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Reached only if open, every read and every write succeeded; any IOException leaves
            // this false and runIntent goes no further.
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return success;


    }

    /**
     * Plain ACTION_VIEW intent with no URI grant flag, used for the PackageManager query and as
     * the base of the pinned-package intent.
     */
    private Intent getBasePDFIntent(final Uri mRecieveFileUri) {
        Intent mPdfIntent = new Intent(Intent.ACTION_VIEW);
        mPdfIntent.setDataAndType(mRecieveFileUri, "application/pdf");
        mPdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return mPdfIntent;
    }

    private Intent getDataAndTypePDFIntent(final Uri mRecieveFileUri) {
        Intent mPdfIntent = new Intent(Intent.ACTION_VIEW);
        mPdfIntent.setDataAndType(mRecieveFileUri, "application/pdf");
        // setFlags replaces the flags of the fresh intent, so the read grant is its only flag; the
        // viewer needs it to read the FileProvider content URI.
        mPdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mPdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return mPdfIntent;
    }

    /**
     * Returns true when at least one activity resolves the base intent with MATCH_DEFAULT_ONLY; a
     * null context or a null or empty result gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(final Context mContext, final Uri mRecieveFileUri) {

        boolean retVal = false;

        if (mContext != null) {

            Intent mPdfIntent = getBasePDFIntent(mRecieveFileUri);
            List<ResolveInfo> mInfoList = mContext.getPackageManager().queryIntentActivities(mPdfIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if (mInfoList != null && !mInfoList.isEmpty()) {

                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Only the com.adobe.reader package may handle this intent, which carries the read grant for
     * the URI. If that package is absent, startActivity throws ActivityNotFoundException and the
     * dialog below is shown. A null context or URI makes the method do nothing.
     */
    void openUsingAdobe(final Context context, final Uri mRecieveFileUri) {

        if (context != null && mRecieveFileUri != null) {

            Intent mPdfIntent = getBasePDFIntent(mRecieveFileUri);
            mPdfIntent.setPackage("com.adobe.reader");
            mPdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {

                context.startActivity(mPdfIntent);
            } catch (ActivityNotFoundException e) {


                try {
                    // Adobe Reader is missing: offer to open the matching app store.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (StoreLauncher.isAmazonStore()) {
                                        java.lang.String link = "amzn://apps/android?p=com.adobe.reader";
                                        java.lang.String pdf = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                                        StoreLauncher.openStore(context, link, pdf);
                                    } else {
                                        if (StoreLauncher.isSamsungStore()) {
                                            java.lang.String link = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                            java.lang.String pdf = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                            StoreLauncher.openStore(context, link, pdf);
                                        } else {
                                            java.lang.String link = "market://details?id=com.adobe.reader";
                                            java.lang.String pdf = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                                            StoreLauncher.openStore(context, link, pdf);
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();
                                }
                            }).create().show();

                } catch (ActivityNotFoundException ec) {

                    // Shown only if an ActivityNotFoundException reaches this handler.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();


                }
            }
        }

    }

    void openUsingGenericViewer(Context context, Uri mRecieveFileUri) {

        if (context != null && mRecieveFileUri != null) {

            Intent mPdfIntent = getDataAndTypePDFIntent(mRecieveFileUri);
            try {

                context.startActivity(mPdfIntent);
            } catch (ActivityNotFoundException e) {

                // No default viewer accepted the intent, so this falls back to the pinned-package
                // path and possibly the store dialog.
                openUsingAdobe(context, mRecieveFileUri);

            }

        }

    }

    public void runIntent(final Context context) {

        String pdfFile = context.getApplicationContext().getResources().getString(R.string.Pdf71133_pdf);
        // An empty resource string means no PDF is configured and nothing happens.
        if (!"".equals(pdfFile)) {
            if (createActivityFolder(context)) {
                File pdfProviderFile = new File(context.getFilesDir(), pdfFile);
                if (createProviderFile(context, pdfFile, pdfProviderFile)) {

                    // The authority must match a FileProvider declared in the manifest, and the
                    // file must lie in one of its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri mRecieveFileUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", pdfProviderFile);

                    if (isMoreThanOnePDFReaderInstalled(context,mRecieveFileUri)) {

                        openUsingGenericViewer(context, mRecieveFileUri);

                    } else {

                        openUsingAdobe(context, mRecieveFileUri);
                    }

                }

            }

        }

    }

}
