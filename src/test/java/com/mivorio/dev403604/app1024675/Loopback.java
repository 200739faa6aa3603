package com.mivorio.dev403604.app1024675;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helpers: an HTTP server on loopback, a recorder of local broadcasts, the services' start, a wait. */
final class Loopback {
    final HttpServer server;
    /** Released by a test to let a held response finish. */
    final CountDownLatch release = new CountDownLatch(1);
    final CountDownLatch requested = new CountDownLatch(1);
    volatile String lastAccept;

    Loopback() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves body at path; a held body sends its first half and waits for release. */
    Loopback serve(String path, final String type, final byte[] body, final boolean held) {
        server.createContext(path, exchange -> {
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                requested.countDown();
                if (held) release.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
        });
        return this;
    }

    void stop() {
        release.countDown();
        server.stop(0);
    }

    /** Records the local broadcasts with the given actions, through a manager of this test's own. */
    static List<Intent> record(Context context, String... actions) throws Exception {
        // the static manager would outlive Robolectric's reset, with the last test's receivers and broadcasts
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Does the system's part for the services the app started: creates and starts each, and returns them. */
    @SuppressWarnings("unchecked")
    static List<Service> runStartedServices(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<Service> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records a bind as a start; the cache service is bound without an action
            if (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            started.add(Robolectric.buildService(service, intent).create().startCommand(0, 1).get());
        }
        return started;
    }

    interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitUntil(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.holds());
    }
}
