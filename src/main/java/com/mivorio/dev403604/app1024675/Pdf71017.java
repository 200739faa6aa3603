/*
 * Copies a PDF asset, named by a string resource, into private app storage and shows it in a PDF
 * viewer through a FileProvider content URI. runIntent orders the work: create a subfolder if
 * needed, copy the asset, build the URI, then check via the package manager whether any activity
 * views PDFs. If so, the generic view intent is launched; otherwise, or if that launch finds no
 * target, a view intent pinned to one fixed reader package is tried. When that package is also
 * absent, a yes/no dialog offers a store listing through StoreLauncher. The class is stateless and
 * rebuilds its intents on every call.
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
import java.util.List;

public class Pdf71017 {

    /**
     * Returns true if the per-class subfolder exists or mkdirs creates it; runIntent aborts on
     * false, even though the PDF goes to the files directory root.
     */
    private boolean createActivityFolder(Context context) {
        File dir = new File(context.getFilesDir() + File.separator + "Pdf71017");

        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        return true;
    }

    /**
     * Copies the asset named pdfname into file after removing any older copy, returning false on
     * any IOException so runIntent skips the open step.
     */
    private boolean createProviderFile(Context context, String pdfname, File file) {
        if (file.exists()) {
            file.delete();
        }


        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = context.getAssets().open(pdfname);
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            // Loops over 1024-byte reads until end of stream; a 2500-byte asset becomes writes of
            // 1024, 1024 and 452 bytes.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        } finally {
            close(inputStream);
            close(outputStream);
        }

        return true;
    }

    /**
     * Logs close failures instead of throwing, so the copy result stays as decided.
     */
    private void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * View intent with no read grant, used for resolving viewers and as the base of the
     * pinned-package intent, which adds the grant on its own.
     */
    private Intent getBasePDFIntent(Uri path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        // setFlags clears any other flags; the read grant allows the viewer to read the content
        // URI that points into private storage.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // True as soon as at least one activity can view the PDF.
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri path) {
        boolean readerInstalled = false;
        if (context != null) {
            Intent pdfIntent = getBasePDFIntent(path);
            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY returns only activities that accept CATEGORY_DEFAULT, the ones an
            // implicit startActivity can resolve.
            List<ResolveInfo> info = packageManager.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            readerInstalled = info != null && !info.isEmpty();
        }
        return readerInstalled;
    }

    void openUsingAdobe(final Context context, Uri path) {
        if (context == null && path == null) return;

        Intent intent = getBasePDFIntent(path);
        // A pinned package makes startActivity throw ActivityNotFoundException when that package
        // is missing, leading to the dialog below.
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {

            try {
                // Cancelable yes/no dialog proposing a store listing for the missing reader
                // package.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // openStore receives a store URI and web URL chosen by the store
                                // StoreLauncher reports; the last branch covers every other case.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader"
                                            , "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreLauncher.isSamsungStore()) {
                                    String packageName = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context, packageName, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreLauncher.openStore(context, "market://details?id=com.adobe.reader"
                                            , "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        });
                builder.setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            } catch (ActivityNotFoundException ex) {
                // Only reached if ActivityNotFoundException escapes while building or showing the
                // dialog.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts the implicit view intent with a read grant, falling back to the pinned-package path
     * if no activity takes it.
     */
    void openUsingGenericViewer(Context context, Uri path) {
        if (context == null && path == null) return;
        Intent intent = getDataAndTypePDFIntent(path);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, path);
        }
    }

    public void runIntent(Context context) {
        // An empty resource value means no PDF is configured, and nothing further runs.
        String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf71017_pdf);
        if (!"".equals(pdfName) && createActivityFolder(context)) {
            // The copy sits directly in getFilesDir with the asset's own name.
            File file = new File(context.getFilesDir(), pdfName);

            if (createProviderFile(context, pdfName, file)) {
                // Unless the authority matches a manifest-declared FileProvider covering this
                // file, getUriForFile throws IllegalArgumentException.
                Uri path = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app1024675", file);
                boolean multipleReadersInstalled = isMoreThanOnePDFReaderInstalled(context, path);

                // True when at least one viewer resolves; on false the URI goes straight to the
                // pinned-package path, ending in the store dialog when that package is absent.
                if (multipleReadersInstalled) {
                    openUsingGenericViewer(context, path);
                } else {
                    openUsingAdobe(context, path);
                }
            }
        }
    }
}
