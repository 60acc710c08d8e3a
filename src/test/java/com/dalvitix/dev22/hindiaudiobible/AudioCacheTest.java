/*
 * Runs AudioCacheService on its own, reached the way screens reach it: by DOWNLOAD and DELETE
 * intents sent with startService, and by direct calls on the bound service. Robolectric only
 * records started services, so waitFor plays Android's part. It creates one instance per service
 * class, hands each intent to onStartCommand with a fresh start id, and destroys a helper once it
 * has stopped itself. ERROR and SAVED broadcasts are collected in reports for the tests to read.
 * tearDown destroys whatever is still running, in the order it started.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService through the DOWNLOAD and DELETE intents and the calls the screens make once bound;
 * the services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) are run as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the package's action, broadcast and extra names.
     */
    private static final String P = "com.dalvitix.dev22.hindiaudiobible.";
    private static final String BASE = "http://localhost:" + LocalServer.PORT;
    private static final String TRACK = BASE + "/remote_tone.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Running services by class name; the LinkedHashMap keeps start order, which is the order
     * tearDown destroys them in.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final List<Intent> reports = new ArrayList<>();
    /**
     * Each service's latest start id, which stoppedItself compares with the id passed to stopSelf.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter shared by all services, so every start id handed out is unique and rising.
     */
    private int startId;
    private AudioCacheService service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalServer.start();
        // Clears the in-memory map for this file name, so each test begins with no records.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        service = startCacheService();
        // Registered after the service is created; every ERROR or SAVED broadcast is appended in
        // the order it arrives.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent);
            }
        }, filter("ERROR", "SAVED"));
    }

    @After
    public void tearDown() {
        // Destroys the services left running, including the cache service unless a test already
        // destroyed it, then idles so that work they post while going down also runs.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        idle();
    }

    private static IntentFilter filter(String... broadcasts) {
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only if it lists every category the broadcast carries, so the
        // default category is added to each filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : broadcasts) {
            filter.addAction(P + "AudioCache.broadcast." + broadcast);
        }
        return filter;
    }

    private String reported(String broadcast, String extra) {
        // Returns the extra of the first matching broadcast, or null while none has come, which
        // lets a waitFor condition wait for the first report.
        for (Intent intent : reports) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
                return intent.getStringExtra(P + "extra." + extra);
            }
        }
        return null;
    }

    private AudioCacheService startCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        return controller.get();
    }

    /** What a screen does from its context menu when the cache service is not bound. */
    private void sendFromScreen(String action, String url) {
        // startService only queues this explicit intent; the service sees it when waitFor hands it
        // over.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        if (action.equals("DOWNLOAD")) {
            // AUTOPLAY is sent as false, and only with DOWNLOAD.
            intent.putExtra(P + "extra.AUTOPLAY", false);
        }
        app.startService(intent);
    }

    /** Runs the looper, and each started service in its one instance, until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // A 15-second wall-clock deadline; the failure message lists the reports so far and the
        // services still running.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + reports + " " + running.keySet(), System.currentTimeMillis() < end);
            Intent next;
            // Drains every start queued so far, including starts the services make themselves
            // while handling one.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null) {
                    // The first start of a class creates its instance; later starts reuse it, as
                    // Android keeps one instance per service.
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    running.put(name, controller);
                }
                // The 0 is the flags argument; start ids begin at 1.
                controller.withIntent(next).startCommand(0, ++startId);
                lastStartIds.put(controller.get(), startId);
                if (stoppedItself(controller.get())) {
                    // Android destroys a service that called stopSelf()
                    running.remove(name).destroy();
                }
            }
            // Android destroys a helper once its work is done and it stopped itself
            running.entrySet().removeIf(entry -> {
                boolean done = !entry.getKey().equals(AudioCacheService.class.getName())
                        && stoppedItself(entry.getValue().get());
                if (done) {
                    entry.getValue().destroy();
                }
                return done;
            });
            // Idling runs what worker threads posted to the main thread, and the short sleep gives
            // those threads time to progress.
            idle();
            Thread.sleep(10);
        }
    }

    /** Android stops a service at stopSelf(), or at stopSelf(startId) for its latest start only. */
    private boolean stoppedItself(Service service) {
        // A stop id of 0 is read as a plain stopSelf(). Example: a helper started with ids 4 and
        // then 7 that calls stopSelf(4) counts as still running, since 4 is not its latest id 7.
        int id = shadowOf(service).getStopSelfId();
        return shadowOf(service).isStoppedBySelf() && (id == 0 || id == lastStartIds.get(service));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CacheItem item(String url) {
        return service.getItem(url);
    }

    private File copyOf(String url) {
        // The path is built from the record's file name, so it can still be checked after the file
        // is gone.
        return new File(service.getFilePath(item(url).fileName));
    }

    private void download(String url) throws Exception {
        sendFromScreen("DOWNLOAD", url);
        // Waits for the record to reach DOWNLOADED, not just for the intent to be handled, because
        // the transfer runs on its own thread.
        waitFor(() -> item(url).state == CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void downloadIntentRecordsTheTrackWithItsFile() throws Exception {
        download(TRACK);

        assertTrue(item(TRACK).cached);
        // The copy must match stubs/www/remote_tone.mp3 byte for byte. The download ran in the
        // foreground under the download notification, and the foreground has ended by the time the
        // record reads DOWNLOADED.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/remote_tone.mp3")), Files.readAllBytes(copyOf(TRACK).toPath()));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String stream = BASE + LocalServer.STREAM_PATH;
        sendFromScreen("DOWNLOAD", stream);
        // The wait holds until the stream is DOWNLOADING and some bytes are on disk, so the cancel
        // comes in the middle of a transfer.
        waitFor(() -> item(stream).state == CacheItem.CacheState.DOWNLOADING && copyOf(stream).length() > 0);

        service.cancelDownload(stream);
        // Cancelling removes the partial copy and leaves the record CANCELLED rather than ERROR.
        waitFor(() -> !copyOf(stream).exists());

        assertEquals(CacheItem.CacheState.CANCELLED, item(stream).state);
        assertFalse(item(stream).cached);
    }

    @Test
    public void cancellingADownloadLetsTheQueuedOneRun() throws Exception {
        String stream = BASE + LocalServer.STREAM_PATH;
        // The query string makes a second, distinct URL, so it gets its own record and waits
        // behind the first.
        String queued = stream + "?queued";
        sendFromScreen("DOWNLOAD", stream);
        sendFromScreen("DOWNLOAD", queued);
        waitFor(() -> item(stream).state == CacheItem.CacheState.DOWNLOADING && copyOf(stream).length() > 0);

        service.cancelDownload(stream);
        waitFor(() -> item(queued).state == CacheItem.CacheState.DOWNLOADING && copyOf(queued).length() > 0);
        // While the queued download runs, the service stays in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());

        service.cancelDownload(queued);
        // Only AudioCacheService remains once every helper has stopped, and only then is the
        // foreground expected to be stopped.
        waitFor(() -> running.size() == 1);
        assertEquals(CacheItem.CacheState.CANCELLED, item(stream).state);
        assertEquals(CacheItem.CacheState.CANCELLED, item(queued).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackAlreadyCachedLeavesNoNotification() throws Exception {
        download(TRACK);

        // Asking again for a cached track returns true at once and puts no notification in the
        // foreground.
        assertTrue(service.download(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheFileAndItsRecord() throws Exception {
        download(TRACK);
        File copy = copyOf(TRACK);

        sendFromScreen("DELETE", TRACK);
        waitFor(() -> !item(TRACK).cached);

        assertFalse(copy.exists());
        // After a delete the record remains, with state READY and cached false.
        assertEquals(CacheItem.CacheState.READY, item(TRACK).state);
    }

    @Test
    public void theRecordSurvivesARestartOfTheService() throws Exception {
        // switchFile makes audio_cache.dat the file the map is saved to and read from.
        service.switchFile("audio_cache.dat");
        download(TRACK);
        File copy = copyOf(TRACK);
        // SAVED carries the file name, so the wait ends only when this file has been written.
        waitFor(() -> "audio_cache.dat".equals(reported("SAVED", "FILENAME")));
        running.remove(AudioCacheService.class.getName()).destroy();
        // the last save runs to its end before the process goes
        waitFor(() -> running.isEmpty() && shadowOf(app).peekNextStartedService() == null);
        // a new process: no map in memory
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        // The new instance starts with no records; after switchFile they are read back from the
        // file, and the wait below covers that load.
        service = startCacheService();
        service.switchFile("audio_cache.dat");
        waitFor(() -> item(TRACK).state == CacheItem.CacheState.DOWNLOADED);

        assertTrue(item(TRACK).cached);
        // After the restart the record points at the same file as before.
        assertEquals(copy, copyOf(TRACK));
    }

    @Test
    public void aWrongContentTypeIsRecordedAndReported() throws Exception {
        String page = BASE + LocalServer.STREAM_PATH + "/7.html";
        // The download is turned down on its content type: the error is broadcast, the record is
        // marked ERROR, and no copy is left.
        sendFromScreen("DOWNLOAD", page);
        waitFor(() -> reported("ERROR", "ERROR_MESSAGE") != null);

        assertEquals("Unacceptable content-type.", reported("ERROR", "ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, item(page).state);
        assertFalse(copyOf(page).exists());
    }

    @Test
    public void aServerGoneIsRecordedAndReported() throws Exception {
        // The running server is stopped, so the download's connection fails and is reported as an
        // error.
        LocalServer.start().stop();
        sendFromScreen("DOWNLOAD", TRACK);
        waitFor(() -> reported("ERROR", "ERROR_MESSAGE") != null);

        assertTrue(reported("ERROR", "ERROR_MESSAGE").contains("refused"));
        assertEquals(CacheItem.CacheState.ERROR, item(TRACK).state);
        assertFalse(item(TRACK).cached);
    }
}
