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
 * Copies a bundled PDF from the assets folder to internal storage, shares it through a
 * FileProvider and opens it with a PDF viewer, falling back to Adobe Reader.
 */
public class Pdf71005 {

    /**
     * Open this PDF with any viewer that handles PDFs. If none is found,
     * attempt to open it using Adobe Reader.
     *
     * @param context
     */
    public void runIntent(final Context context) {
        String copyofAsset = context.getApplicationContext().getResources().getString(R.string.Pdf71005_pdf);
        // An empty resource string means this entry has no bundled PDF, so nothing is copied or
        // opened.
        if (!"".equals(copyofAsset)) {
            // The run stops here if the sub-folder is missing and cannot be made.
            if (createActivityFolder(context)) {
                File tempPDF = new File(context.getFilesDir(), copyofAsset);
                if (createProviderFile(context, copyofAsset, tempPDF)) {
                    // The authority and the files-directory path must match a FileProvider
                    // declared in the manifest, or getUriForFile throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", tempPDF);
                    // This is true as soon as one viewer matches.
                    if (isMoreThanOnePDFReaderInstalled(context, uri)) {
                        openUsingGenericViewer(context, uri);
                    } else {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }

    /**
     * @param context
     * @param uri
     * @return true if at least one activity can view the PDF
     */
    boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri uri) {
        if (context == null) {
            return false;
        }
        Intent target = getBasePDFIntent(uri);
        final PackageManager packageManager=context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which is the set
        // startActivity can launch for this intent.
        final List<ResolveInfo> resInfos = packageManager.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
        return  (resInfos != null && !resInfos.isEmpty());
    }

    /**
     * Open a PDF using no specific application
     *
     * @param context
     * @param uri
     */
    void openUsingGenericViewer(final Context context, final Uri uri) {
        if (context == null && uri == null) {
            return;
        }
        Intent target = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            // Covers a viewer that matched the earlier query but cannot be started now.
            openUsingAdobe(context, uri);
        }
    }

    /**
     * Open a PDF using a specific application
     *
     * @param context
     * @param uri
     */
    void openUsingAdobe(final Context context, final Uri uri) {
        if (context == null && uri == null) {
            return;
        }
        Intent target = getBasePDFIntent(uri);
        // Set adobe reader package to look for
        String packagename = "com.adobe.reader";
        // With the package set, only that app can resolve the intent. If it is absent,
        // startActivity throws and the install prompt below is built.
        target.setPackage(packagename);
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            // If we were unable to start the activity probably
            // that means you dont have adobe reader installed.
            try {
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(context);
                alertDialog.setTitle("Adobe Reader").setCancelable(true);
                alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Launch Market
                        // Amazon Appstore
                        if (StoreLauncher.isAmazonStore()) {
                            StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreLauncher.isSamsungStore()) {
                            // Samsung Apps, falling back to a PDF search on the Samsung Apps web page.
                            String packageName = StoreLauncher.getSamsungStoreUri(packagename);

                            // The web fallback searches for PDF apps in general, not for the
                            // reader's own page.
                            StoreLauncher.openStore(context, packageName, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            // Default (GooglePlay)
                            StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                    "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Pressed Cancel
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining only closes the prompt, and no store is opened.
                        dialog.cancel();
                    }
                });
                alertDialog.create().show();
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Get the base intent to open the uri directly
     *
     * @param uri
     * @return
     */
    private Intent getBasePDFIntent(final Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * Get the intent to open the uri using a generic view intent
     *
     * @param uri
     * @return
     */
    private Intent getDataAndTypePDFIntent(final Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        // setFlags replaces any earlier flags. The grant lets the chosen viewer read the content
        // URI for this launch.
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }


    /**
     * Create the activity sub-folder and if unsuccessful stop.
     *
     * @param context :The intent creating activity context
     * @return :True if created successfully
     */
    private boolean createActivityFolder(final Context context) {
        // The sub-folder is named after this class, so each PDF entry gets its own.
        File folder = new File(context.getFilesDir() + File.separator + "Pdf71005");
        // An existing entry with this name counts as success, even if it is a plain file.
        if (!folder.exists()) {
            return folder.mkdirs();
        }
        return true;
    }

    /**
     * Copy the PDF from the assets into a file that can be shared using a content provider.
     *
     * @param context        :The intent creating activity context
     * @param imageName      :The PDF to look for
     * @param contentDestination :The freshly created space holder
     * @return :True if image was copied
     */
    private boolean createProviderFile(final Context context, final String imageName, File contentDestination) {
        InputStream istr = null;
        OutputStream ostr = null;
        try {
            // Removing an earlier copy makes each run write the asset afresh. The delete result is
            // not checked.
            if (contentDestination.exists()) {
                contentDestination.delete();
            }
            try {
                istr = context.getAssets().open(imageName);
                ostr = new FileOutputStream(contentDestination);
                // Copies in 1024-byte chunks, so a 2500-byte asset is written as 1024, 1024 and
                // 452 bytes. The loop stops when read returns -1 or 0.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = istr.read(buffer)) > 0) {
                    ostr.write(buffer, 0, length);
                }
                return true;
            } catch (IOException e) {
                // A missing asset or a write failure lands here, and runIntent then stops without
                // telling the user.
                e.printStackTrace();
            }
        } finally {
            // Both streams are closed whether the copy finished or failed. Either may still be
            // null after a failed open.
            close(istr);
            close(ostr);
        }
        return false;
    }

    /**
     * Clean up
     *
     * @param closeable :A safe closing at all times
     */
    private void close(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
