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

/**
 * Opens the PDF asset named by R.string.Pdf71098_pdf. It copies the asset into internal storage,
 * shares it through FileProvider, then starts a viewer. Each run overwrites the earlier copy.
 */
public class Pdf71098 {

    /**
     * Close the specified stream.
     *
     * @param stream
     *            The stream to close.
     */
    private void close(final Closeable stream) {
        // Streams that were never opened stay null, so callers can close both in a finally block
        // without checking.
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (final IOException e) {
            // The exception is swallowed so that a failure closing the input stream still lets the
            // output stream be closed.
            e.printStackTrace();
        }
    }

    /**
     * Creates a directory titled with the specified activity name if it does
     * not already exists.
     *
     * @return Boolean indicating if the directory is in place.
     */
    private boolean createActivityFolder(final Context context) {
        // The folder is named after this class, for example files/Pdf71098 under the app's private
        // directory.
        final File file = new File(context.getFilesDir() + java.io.File.separator + Pdf71098.class.getSimpleName());
        if (file.exists()) {
            return true;
        }
        // mkdirs also creates missing parents. False means the folder still does not exist.
        return file.mkdirs();
    }

    /**
     * Copies a resource into the application private storage, which is shared
     * with the content provider.
     *
     * @return Boolean indicating if the file was successfully copied into the
     *         content provider shared storage
     */
    private boolean createProviderFile(final Context context, final String assetFileName, final File assetFile) {
        InputStream is = null;
        OutputStream os = null;
        final int bufferLength = 1024;
        // if target file exists, delete the file.
        if (assetFile.exists()) {
            // The delete result is not checked. FileOutputStream truncates an existing file in any
            // case.
            assetFile.delete();
        }
        try {
            is = context.getAssets().open(assetFileName);
            os = new FileOutputStream(assetFile);
            final byte[] inBuffer = new byte[bufferLength];
            // Copies in 1024-byte chunks, so a 2500-byte asset is written as 1024, 1024 and 452
            // bytes. The loop stops when read returns -1 at end of stream.
            int len = -1;
            while ((len = is.read(inBuffer)) > 0) {
                os.write(inBuffer, 0, len);
            }
            // The finally block still runs after this return, so both streams are closed on
            // success and on failure.
            return true;
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            // If opening the asset fails, os is still null and only is is closed, when it was
            // opened.
            close(is);
            close(os);
        }
        return false;
    }

    /**
     * Base PDF intent without extra flags.
     */
    private Intent getBasePDFIntent(final Uri data) {
        // This form has no permission flag. It is used for the resolver query and the
        // Adobe-targeted launch.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * PDF intent that grants read permission on the data Uri.
     */
    private Intent getDataAndTypePDFIntent(final Uri data) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/pdf");
        // setFlags replaces any earlier flags. The read grant lets the receiving app open the
        // content Uri produced by FileProvider.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Determines whether at least one eligible PDF reader has been found in
     * the device.
     */
    boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri pdfUri) {
        if (context != null) {
            final Intent pdfAppIntent = getBasePDFIntent(pdfUri);
            final PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the same set
            // startActivity can resolve to.
            final List<ResolveInfo> resInfoList = pm.queryIntentActivities(pdfAppIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

            // True for one or more matches, not only for several. A null context yields false.
            return (resInfoList != null) && (!resInfoList.isEmpty());
        }
        return false;
    }

    /**
     * Opens or prompts or install the adobe reader to open the specified PDF.
     *
     * @param context
     *            Context in which to provide feedback
     * @param pdfUri
     *            PDF Uri to be opened
     */
    void openUsingAdobe(final Context context, final Uri pdfUri) {
        if ((context == null) && (pdfUri == null)) {
            return;
        }

        final Intent intent = getBasePDFIntent(pdfUri);
        // try to use Adobe reader first.
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Because setPackage limits resolution to that one package, startActivity throws
        // ActivityNotFoundException when it is not installed.
        try {
            // try opening directly the adobe reader.
            context.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFound) {
            try {
                // if adobe reader is not found an exception will be caught,
                // display a dialog to download the adobe reader.
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                // The positive button picks a store when clicked: Amazon first, then Samsung,
                // otherwise Google Play. Each branch passes a store-app link followed by a web
                // link.
                builder.setTitle("Adobe Reader").setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int which) {

                            if (StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(context,
                                    "amzn://apps/android?p=com.adobe.reader",
                                    "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreLauncher.isSamsungStore()) {
                                final String samsungPackage = StoreLauncher
                                    .getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(
                                    context,
                                    samsungPackage,
                                    "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreLauncher.openStore(context,
                                    "market://details?id=com.adobe.reader",
                                    "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        // Declining only closes the dialog, and the PDF is not opened.
                        dialog.cancel();
                    }
                });
                builder.create().show();

            } catch (ActivityNotFoundException marketNotFound) {
                // even google play is not installed,
                // nothing can be done to recover
                Toast.makeText(context, R.string.market_not_installed,
                    Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * If at least one PDF application has been found, this method is called.
     * If an exception is thrown then try to show the adobe reader.
     *
     * @param context
     *            Application context used to start or recover from errors.
     * @param pdfUri
     *            Uri used to open the Document.
     */
    void openUsingGenericViewer(final Context context, final Uri pdfUri) {
        if ((context == null) && (pdfUri == null)) {
            return;
        }
        final Intent intent = getDataAndTypePDFIntent(pdfUri);
        try {
            // When no activity accepts the intent, control falls back to the Adobe path.
            context.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFound) {
            openUsingAdobe(context, pdfUri);
        }
    }


    /**
     * Copies the PDF asset into private storage and opens it with an installed
     * PDF viewer, falling back to Adobe Reader.
     */
    public void runIntent(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        // An empty string means no PDF is configured, and the method returns without doing
        // anything.
        final String sourcePdfResourceName = applicationContext.getResources().getString(R.string.Pdf71098_pdf);

        // check if there is a source file defined in strings.xml
        if (!"".equals(sourcePdfResourceName)) {
            // check if destination directory can be created
            if (createActivityFolder(context)) {
                final File pdfFile = new File(context.getFilesDir(), sourcePdfResourceName);
                // attempt to open the local pdf
                if (createProviderFile(context, sourcePdfResourceName, pdfFile)) {
                    // The authority must match a FileProvider declared in the manifest, and the
                    // file must lie under a path that provider exposes. Otherwise getUriForFile
                    // throws IllegalArgumentException.
                    final Uri fileUri = FileProvider.getUriForFile(context,
                        "com.mivorio.dev403604.app1024675", pdfFile);
                    if (isMoreThanOnePDFReaderInstalled(context, fileUri)) {
                        openUsingGenericViewer(context, fileUri);
                    } else {
                        openUsingAdobe(context, fileUri);
                    }
                }
            }
        }
    }
}
