/*
 * Copies a PDF bundled in the app's assets into internal storage and asks the system to show it.
 * runIntent drives the whole path: it reads the asset name from a string resource, checks for a
 * folder, copies the asset with createProviderFile, turns the copy into a content URI through
 * FileProvider, and then picks a viewer. If isMoreThanOnePDFReaderInstalled finds any matching
 * activity, openUsingGenericViewer lets the system choose. Otherwise openUsingAdobe targets one
 * fixed package and, if that package is missing, offers a store page in a dialog. The class keeps
 * no state, so each successful runIntent recopies the file.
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

public class Pdf71091 {

    public Pdf71091(){
    }

    /**
     * Null-tolerant close used from the finally block; an IOException here is printed and
     * swallowed, so closing the first stream cannot stop the second from being closed.
     */
    private void close(Closeable file){
        if(file == null)
            return;

        try {
            file.close();
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context){
        // The folder sits under getFilesDir() and is named after this class; the PDF itself is
        // written to getFilesDir() directly, so this result only decides whether runIntent goes
        // on.
        File appDir = new File(context.getFilesDir() + File.separator + "Pdf71091");

        if (appDir.exists() || appDir.mkdirs()) {
            return true;
        }

        //File Creation Failed
        return false;
    }

    /**
     * Returns true only when the whole asset was copied without an IOException; a missing asset or
     * an unwritable target ends in false.
     */
    private boolean createProviderFile(Context context, String assetName, File targetPdfFile){
        InputStream in = null;
        OutputStream out = null;

        try {
            if (targetPdfFile.exists()) {
                targetPdfFile.delete();
            }

            in = context.getAssets().open(assetName);
            out = new FileOutputStream(targetPdfFile);

            // Copies in 1 KB chunks; for example, a 2500-byte asset can come through as reads of
            // 1024, 1024 and 452 bytes, and then read returns -1 and the loop ends.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure; if the failure came before a stream was opened,
            // that variable is still null and close skips it.
            close(in);
            close(out);
        }
        return false;
    }

    //** Generic PDF Data and Type Intent which can be used by other pdf readers on the phone
    private Intent getBasePDFIntent(Uri pdfUri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    //** Generic PDF Data and Type Intent which can be used by other pdf readers on the phone
    private Intent getDataAndTypePDFIntent(Uri pdfUri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        // setFlags replaces every flag with the read grant, so the chosen viewer may open the
        // FileProvider URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    //** Returns true if at least one installed app can view the PDF.
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri pdfUri) {
        if (context != null) {
            Intent intent = getBasePDFIntent(pdfUri);
            List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // A null or empty list gives false; any single match gives true, so one installed
            // viewer is enough.
            if(activityList == null || (activityList != null && activityList.isEmpty())){
                return false;
            }
            return true;
        }
        return false;
    }

    //** Launches the intent using the Adobe Reader Application. If not present, prompts the user
    //** to download the app.
    void openUsingAdobe(final Context context, final Uri pdfUri){
        if (context != null || pdfUri != null) {
            final Intent intent = getBasePDFIntent(pdfUri);
            // Setting a package limits the intent to that one app, so startActivity throws
            // ActivityNotFoundException when that app is not installed.
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try{
                context.startActivity(intent);
            } catch (ActivityNotFoundException e){
                try {
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
                            new android.support.v7.app.AlertDialog.Builder(context);

                    alertDialogBuilder
                            .setTitle("Adobe Reader")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The StoreLauncher checks are tried in order, and the default
                                    // branch runs when neither matches; each branch passes a
                                    // store-scheme address and a web address to openStore.
                                    if (StoreLauncher.isAmazonStore())
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    else if (StoreLauncher.isSamsungStore()) {
                                        String samsungId = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, samsungId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    }
                                    else
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    alertDialogBuilder.create().show();
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //** Launches the intent using the PDF reader the phone suggests. If no app can handle it,
    //** falls back to the Adobe Reader.
    void openUsingGenericViewer(final Context context, final Uri pdfUri){
        if (context != null || pdfUri != null) {
            final Intent intent = getDataAndTypePDFIntent(pdfUri);

            try{
                // With no package set, the system resolves the viewer; if nothing resolves,
                // control falls to openUsingAdobe, which can end at the store dialog.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e){
                openUsingAdobe(context, pdfUri);
            }
        }
    }

    public void runIntent(Context context){
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf71091_pdf);
        if(!fileName.isEmpty() && createActivityFolder(context)) {
            // The copy goes into getFilesDir(), not into the folder checked above, so the
            // FileProvider paths must cover that directory or getUriForFile throws
            // IllegalArgumentException.
            File targetPdfFile = new File(context.getFilesDir(), fileName);
            if (createProviderFile(context, fileName, targetPdfFile)) {
                // This authority has to match the FileProvider authority declared for the app, or
                // getUriForFile throws.
                Uri pdfUri =
                        FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", targetPdfFile);

                if(isMoreThanOnePDFReaderInstalled(context, pdfUri))
                    openUsingGenericViewer(context, pdfUri);
                else
                    openUsingAdobe(context, pdfUri);
            }
        }
    }
}
