/*
 * Covers how entry classes open bundled PDF assets and store links. A PDF entry copies its asset
 * into the files folder and starts a view intent with a content URI, the PDF type and a read
 * grant. With no viewer registered, the started intent targets a reader package instead. When
 * activity checks make that start fail, a dialog offers the reader's page in the store picked by
 * the manufacturer, with a web page as fallback. Store link entries build market, manufacturer or
 * web links from a sublink string. The helpers register handlers, read started intents and swap
 * one resource string.
 */
package com.mivorio.dev403604.app1024675;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreAndPdfTest {
    /**
     * The trailing dot means substring(PKG.length()) leaves the bare class name, e.g. Pdf71015.
     */
    private static final String PKG = "com.mivorio.dev403604.app1024675.";
    private Application app;
    private Html158009 activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the paths of the first files folder it saw; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it needs setAccessible, and get(null) reads the
        // static field.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Html158009.class).setup().get();
    }

    private void register(String name, String action, String scheme, String type) throws Exception {
        // The package and class names only need to differ per registered name.
        ComponentName component = new ComponentName("viewer." + name, "viewer." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity count as having the default category, so a
        // filter without it would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme or type leaves that part out. The PDF viewer filter is type-only, and the
        // store and browser filters are scheme-only.
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private Intent next() {
        // Removes and returns the oldest unread intent the application started, or null when none
        // is left. Each call uses up one intent.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The activity as a context whose resources answer one string with the given value. */
    private Context withString(final int id, final String value) {
        final Resources base = activity.getResources();
        // Only getString(int) is overridden, so the swap shows only where the code under test
        // reads the string through that call.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int asked) {
                return asked == id ? value : base.getString(asked);
            }
        };
        return new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                // Returning itself keeps code that switches to the application context on the
                // swapped resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void pdfEntryOpensItsAssetInAViewer() throws Exception {
        register("pdf", Intent.ACTION_VIEW, null, "application/pdf");
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem entry = null;
        // Finds the entry by its menu title. If none matches, entry stays null and the test fails
        // at the next line.
        for (int i = 0; i < menu.size(); i++) {
            if ("PDF 71015".equals(menu.getItem(i).getTitle().toString())) entry = menu.getItem(i);
        }
        assertTrue(activity.onOptionsItemSelected(entry));

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI names the copy in getFilesDir that the last assertion compares byte for byte
        // with the asset.
        assertEquals("content://com.mivorio.dev403604.app1024675/files/Pdf71015.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream asset = app.getAssets().open("Pdf71015.pdf")) {
            byte[] expected = new byte[asset.available()];
            asset.read(expected);
            assertArrayEquals(expected, Files.readAllBytes(new File(app.getFilesDir(), "Pdf71015.pdf").toPath()));
        }
    }

    @Test
    public void everyPdfClassHasItsAssetAndReachesAViewer() throws Exception {
        register("pdf", Intent.ACTION_VIEW, null, "application/pdf");
        int pdfs = 0;
        for (String entry : activity.getActivityClasses()) {
            String name = entry.substring(PKG.length());
            if (!name.startsWith("Pdf")) continue;
            pdfs++;
            // Each PDF entry NAME needs a string resource NAME_pdf whose value is NAME.pdf. For
            // example, Pdf71015_pdf gives Pdf71015.pdf, the asset name in the URI.
            assertEquals(name + ".pdf", app.getString(app.getResources().getIdentifier(name + "_pdf", "string", app.getPackageName())));
            assertTrue(name, MivorioActivity.startEntry(activity, entry, null));
            Intent view = next();
            assertEquals(name, "content://com.mivorio.dev403604.app1024675/files/" + name + ".pdf", view.getDataString());
            assertEquals(name, "application/pdf", view.getType());
        }
        // A fixed count, so adding or removing a PDF entry means changing this number too.
        assertEquals(170, pdfs);
    }

    @Test
    public void withoutAViewerAdobeReaderIsOfferedFromTheRightStore() throws Exception {
        for (String entry : activity.getActivityClasses()) {
            if (!entry.startsWith(PKG + "Pdf")) continue;
            // No viewer is registered and activity checks are still off, so each start is recorded
            // as is, aimed at the reader package and keeping the read grant.
            assertTrue(entry, MivorioActivity.startEntry(activity, entry, null));
            Intent reader = next();
            assertEquals(entry, "com.adobe.reader", reader.getPackage());
            assertTrue(entry, (reader.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }

        // From here on, an intent that no registered activity resolves fails to start; the dialog
        // checks below rely on that.
        shadowOf(app).checkActivities(true);
        register("store", Intent.ACTION_VIEW, "market", null);
        register("amazon", Intent.ACTION_VIEW, "amzn", null);
        register("samsung", Intent.ACTION_VIEW, "samsungapps", null);
        String[][] stores = {
                {"Google", "market://details?id=com.adobe.reader"},
                {"Amazon", "amzn://apps/android?p=com.adobe.reader"},
                {"samsung", "samsungapps://ProductDetail/com.adobe.reader"}};
        for (String[] store : stores) {
            // Each row pairs a manufacturer string with the store URI that the positive button
            // must open.
            ShadowBuild.setManufacturer(store[0]);
            new Pdf71015().runIntent(activity);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Adobe Reader", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The dialog's button handler posts the click to the main looper, so the looper must
            // be idled before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(store[1], next().getDataString());
        }

        new Pdf71015().runIntent(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must close the dialog and start nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(next());
    }

    @Test
    public void missingStoreAppFallsBackToTheWebPage() throws Exception {
        shadowOf(app).checkActivities(true);
        // Only an https handler exists, so the store scheme fails to resolve and the web page URI
        // is what starts.
        register("browser", Intent.ACTION_VIEW, "https", null);
        new Pdf71015().runIntent(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader", next().getDataString());
    }

    @Test
    public void missingAssetOpensNothing() {
        // Points the asset name at a file the assets lack. The entry then starts nothing and shows
        // no dialog.
        new Pdf71015().runIntent(withString(R.string.Pdf71015_pdf, "missing.pdf"));
        assertNull(next());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storeLinkEntryOpensTheAppsStorePage() {
        // With the default manufacturer and the real sublink, the entry opens this app's own
        // details page through the market scheme.
        assertTrue(MivorioActivity.startEntry(activity, PKG + "Googleplay_1596471068_7580e7d847", null));
        assertEquals("market://details?id=com.mivorio.dev403604.app1024675", next().getDataString());
    }

    @Test
    public void storeLinkSublinksGiveTheirBrowserPages() throws Exception {
        shadowOf(app).checkActivities(true);
        register("browser", Intent.ACTION_VIEW, "http", null);
        register("secure", Intent.ACTION_VIEW, "https", null);
        String[][] links = {
                {"details?id=a.b", "http://play.google.com/store/apps/details?id=a.b"},
                {"developer?id=Mivorio", "http://play.google.com/store/apps/developer?id=Mivorio"},
                {"dev?id=123", "https://play.google.com/store/apps/dev?id=123"},
                {"search?q=pdf", "http://play.google.com/store/search?q=pdf"}};
        // Each sublink is swapped in through withString. The dev row resolves through the https
        // handler, and the other rows through the http one.
        int sublink = R.string.Googleplay_1596471068_7580e7d847_sublink;
        for (String[] link : links) {
            new Googleplay_1596471068_7580e7d847().runIntent(withString(sublink, link[0]));
            assertEquals(link[1], next().getDataString());
        }

        // Under this manufacturer, only a details link converts, with its id becoming the p
        // parameter. The developer link has no match, so nothing starts and a toast reports it.
        ShadowBuild.setManufacturer("Amazon");
        new Googleplay_1596471068_7580e7d847().runIntent(withString(sublink, "details?id=a.b"));
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=a.b", next().getDataString());
        new Googleplay_1596471068_7580e7d847().runIntent(withString(sublink, "developer?id=Mivorio"));
        assertNull(next());
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonStoreAppOpensTheAmazonLink() {
        ShadowBuild.setManufacturer("Amazon");
        new Googleplay_1596471068_7580e7d847().runIntent(activity);
        assertEquals("amzn://apps/android?p=com.mivorio.dev403604.app1024675", next().getDataString());
        // As asserted, details?id=x&hl=en yields android?p=x, which drops the trailing hl
        // parameter.
        assertEquals("android?p=x", StoreLauncher.extractAppId("details?id=x&hl=en"));
    }
}
