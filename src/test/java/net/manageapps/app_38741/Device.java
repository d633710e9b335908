/*
 * Simulates the phone the app runs on. The constructor sets up hardware features, permissions and
 * the VendorApi, and each public method feeds one outside event to the app: a broadcast, a
 * location fix, beacons, a notification tap, a job or the passing of time. Each event method ends
 * with idle or runServices, so the work it triggers has run before it returns. runServices is the
 * core: it runs the services that Robolectric only records as started, and it keeps their
 * controllers in running, which destroy and powerOff also use. powerOff must run after each test
 * to destroy those services and clear the app's static singletons.
 */
package net.manageapps.app_38741;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.zalralor.devpackage.home.HomeActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.Callback;
import org.altbeacon.beacon.service.MonitoringData;
import org.altbeacon.beacon.service.RangingData;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.VendorApi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part in runs and tests: Robolectric records started services without running
 * them and has no radio, so this runs what was recorded and sets the device's state.
 */
public class Device {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so there is one live instance per service class: a second start of a
     * running service reuses it, as on a device, until it is destroyed.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Counts across all services for this device, so start ids are 1, 2, 3 and so on in start
     * order.
     */
    private int startId;
    /**
     * Static, so every Device in the JVM shares one VendorApi and one copy of its files.
     */
    private static VendorApi standIn;

    /**
     * The services run so far, in order, with their intents.
     */
    public final List<Intent> ran = new ArrayList<>();

    /**
     * A phone with BLE, Bluetooth on, a network and no location fix yet.
     */
    public Device() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        setBluetooth(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_WIFI_STATE);
        // Clearing drops the requests left over from earlier tests in the same JVM.
        standIn().useAsProxy();
        standIn().clear();
        // the media player knows how long each file plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // a browser opens web links
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // Implicit activity intents carry CATEGORY_DEFAULT, so the filter needs it to match;
        // BROWSABLE and both schemes cover links opened from web content.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    /**
     * The job scheduler runs each pending job, as the device does once its constraints are met.
     */
    public void runScheduledJobs() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Each job is cancelled before it runs, so it does not stay pending for the next call;
            // jobs of other packages are dropped without running.
            scheduler.cancel(job.getId());
            if (job.getService().getPackageName().equals(app.getPackageName())) {
                JobService service = Robolectric.buildService(jobServiceClass(job.getService().getClassName())).create().get();
                // onStartJob gets null parameters and its result is ignored; runServices then runs
                // any services the jobs started.
                service.onStartJob(null);
            }
        }
        runServices();
    }

    /**
     * The system sends this broadcast to the app's registered and manifest receivers.
     */
    public void broadcast(Intent intent) {
        // sendBroadcast covers the receivers registered at run time; the loop below handles the
        // app's manifest receivers, with a new instance for each broadcast.
        app.sendBroadcast(intent);
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ComponentName name = new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name);
            if (name.getPackageName().equals(app.getPackageName()) && isEnabled(name)) {
                try {
                    ((BroadcastReceiver) Class.forName(name.getClassName()).getConstructor().newInstance()).onReceive(app, intent);
                } catch (ReflectiveOperationException e) {
                    // A receiver class that is missing or has no public no-arg constructor fails
                    // the whole call.
                    throw new IllegalStateException(e);
                }
            }
        }
        idle();
    }

    /**
     * The user taps the notification posted under that id.
     */
    public void tapNotification(int id) throws PendingIntent.CanceledException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification gives null for an id that was never posted, so sending then throws
        // NullPointerException; runServices runs the service the content intent starts, if any.
        shadowOf(manager).getNotification(id).contentIntent.send();
        runServices();
    }

    /**
     * The vendor API stand-in, with the app's data file; one for the test JVM.
     */
    public static synchronized VendorApi standIn() {
        // Builds the VendorApi once per JVM, and synchronized so that only one thread does it. If
        // building fails, the field stays null and the next call tries again.
        if (standIn == null) {
            try {
                File files = new File("target/standin-files");
                // Files are overwritten on each new JVM, but files left in target/standin-files
                // from earlier runs stay.
                copyTree(new File("stubs/standin/files"), files);
                // the media host has the first two tracks; the third one's file is missing
                new File(files, "tracks").mkdirs();
                for (String track : new String[]{"track-1", "track-2"}) {
                    byte[] audio = new byte[200 * 1024];
                    // The seed comes from the track name's hashCode, so each 200 KiB track has the
                    // same bytes on every run.
                    new java.util.Random(track.hashCode()).nextBytes(audio);
                    Files.write(new File(files, "tracks/" + track + ".mp3").toPath(), audio);
                }
                // Any failure, including a missing source folder (listFiles then gives null), is
                // rethrown as IllegalStateException.
                standIn = new VendorApi(new File("stubs/standin/data.json"), files, new File("target/keys/server.p12"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return standIn;
    }

    public Application context() {
        return app;
    }

    public void setBluetooth(boolean on) {
        if (on) {
            BluetoothAdapter.getDefaultAdapter().enable();
        } else {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    public void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Up reports a connected Wi-Fi network; down sets no active network, so the app sees none.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Copies files and subfolders recursively, overwriting files already there; from must be an
     * existing folder.
     */
    private static void copyTree(File from, File to) throws IOException {
        to.mkdirs();
        for (File file : from.listFiles()) {
            if (file.isDirectory()) {
                copyTree(file, new File(to, file.getName()));
            } else {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * The device is at this location: its location providers report the fix, and the Play
     * services stand-in checks the registered geofences against it.
     */
    public Location setLocation(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // 10 m accuracy and the current wall-clock time, so the fix does not look stale next to
        // System.currentTimeMillis.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the fix is simulated on it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
        LocationServices.GeofencingApi.reportDeviceLocation(location);
        idle();
        return location;
    }

    /**
     * The user opens the app at home: the launcher starts and setup runs against the stand-in,
     * whose record is then cleared.
     */
    public ActivityController<HomeActivity> startApp() {
        // Same point as AppStart uses, so tests start from the same place as a run.
        setLocation(52.3702, 4.8952);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        runServices();
        // Clearing here leaves only the requests made after startup for the test to check.
        standIn().clear();
        return home;
    }

    /**
     * The device's Bluetooth radio sees these beacons: AltBeacon hands them to the app's ranging
     * notifiers through its own callback, for each region the app ranges.
     */
    public void seeBeacons(Beacon... beacons) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        // Iterates a copy, because a notifier may start or stop ranging during the callback and
        // change the set.
        for (Region region : new ArrayList<>(manager.getRangedRegions())) {
            List<Beacon> inRegion = new ArrayList<>();
            for (Beacon beacon : beacons) {
                // Each ranged region gets only the beacons it matches; a region that matches none
                // still gets a callback with an empty list.
                if (region.matchesBeacon(beacon)) {
                    inRegion.add(beacon);
                }
            }
            new Callback(app.getPackageName()).call(app, "rangingData", new RangingData(inRegion, region).toBundle());
        }
        idle();
    }

    /**
     * The device enters (or leaves) the monitored region with that id.
     */
    public void crossRegion(String regionId, boolean inside) {
        for (Region region : new ArrayList<>(BeaconManager.getInstanceForApplication(app).getMonitoredRegions())) {
            // An id that no monitored region has gives no callback, only the idle.
            if (region.getUniqueId().equals(regionId)) {
                new Callback(app.getPackageName()).call(app, "monitoringData", new MonitoringData(inside, region).toBundle());
            }
        }
        idle();
    }

    public static Beacon beacon(String uuid, int major, int minor) {
        // major and minor become the second and third ids as decimal strings; RSSI -60 and TX
        // power -59 are the same for every beacon.
        return new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setRssi(-60).setTxPower(-59).setDataFields(Arrays.asList(90L)).build();
    }

    /**
     * Time passes, on the main thread's clock and on the wall clock (System.currentTimeMillis is
     * not Robolectric's).
     */
    public void passTime(Duration duration) {
        try {
            // The real sleep moves System.currentTimeMillis; on interrupt the flag is restored and
            // the looper still advances by the full duration.
            Thread.sleep(duration.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Images are fetched and decoded on Glide's own threads: give them time to arrive.
     */
    public void waitForImages() {
        // 20 rounds of 50 ms real sleep, about one second, with the looper idled each time so the
        // results Glide posts to the main thread get applied.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle();
        }
    }

    /**
     * Waits until the condition holds, letting time pass on the main thread meanwhile.
     */
    public void waitFor(java.util.function.BooleanSupplier condition) {
        // Gives up after 20 s of wall-clock time without failing, so the caller must check the
        // condition itself.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle();
        }
    }

    /**
     * Lets a moment pass on the main thread.
     */
    public void idle() {
        // Moves the paused main looper's clock on by 50 ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Runs every started service whose component is enabled, and stops the ones stopped, until
     * nothing more is started. IntentServices and services working on their own thread are waited
     * for until they stop themselves.
     */
    public void runServices() {
        ShadowApplication shadowApp = shadowOf(app);
        // At most 200 rounds, each starting at most one service; the method returns as soon as no
        // start is queued, and starts still queued after round 200 stay queued.
        for (int round = 0; round < 200; round++) {
            idle();
            Intent stopped;
            // Stops are handled before the next start, so a service stopped and started again is
            // created anew.
            while ((stopped = shadowApp.getNextStoppedService()) != null) {
                destroy(stopped.getComponent().getClassName());
            }
            Intent next = shadowApp.getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (app.getPackageManager().getComponentEnabledSetting(next.getComponent())
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                // A disabled service's start is used up here: it does not run and is not added to
                // ran.
                continue;
            }
            ServiceController<? extends Service> controller = running.get(name);
            // onCreate runs only on a class's first start; later starts go straight to
            // onStartCommand on the same instance.
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), next).create();
                running.put(name, controller);
            }
            ran.add(next);
            // Flags are 0 and startId is the next device-wide number; for example, the third start
            // on this device gets 3.
            controller.withIntent(next).startCommand(0, ++startId);
            waitUntilStoppedBySelf(controller);
        }
    }

    private void waitUntilStoppedBySelf(ServiceController<? extends Service> controller) {
        Service service = controller.get();
        // Only IntentServices and the service named EventUploadService are polled, every 10 ms for
        // up to 30 s; any other service is checked once, right after its start.
        boolean worker = service instanceof IntentService
                || service.getClass().getSimpleName().equals("EventUploadService");
        long deadline = System.currentTimeMillis() + 30000;
        do {
            idle();
            // A stopSelf destroys the service and removes it from running, so a later start
            // creates it anew.
            if (shadowOf(service).isStoppedBySelf()) {
                destroy(service.getClass().getName());
                return;
            }
            // a crashed worker's service is stopped by the SDK's handler instead
            Intent stopped;
            // Every service stopped meanwhile is destroyed; waiting ends only when it is this one.
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                destroy(stopped.getComponent().getClassName());
                if (stopped.getComponent().getClassName().equals(service.getClass().getName())) {
                    return;
                }
            }
            if (worker) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } while (worker && System.currentTimeMillis() < deadline);
    }

    private void destroy(String name) {
        // Removing before destroying means each controller is destroyed once; a name that is not
        // running is ignored.
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends JobService> jobServiceClass(String name) {
        // Unchecked cast through Class<?>: nothing checks that the class is a JobService.
        return (Class<? extends JobService>) (Class<?>) serviceClass(name);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isEnabled(Class<?> component) {
        // Any state other than explicitly disabled, the default included, counts as enabled.
        return isEnabled(new ComponentName(app, component));
    }

    private boolean isEnabled(ComponentName component) {
        return app.getPackageManager().getComponentEnabledSetting(component)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Robolectric keeps static fields between tests: the app's singletons start anew for the next.
     */
    public void powerOff() {
        // Restores the connection result that GoogleApiClient reports, which tests may have
        // changed.
        GoogleApiClient.connectionError = ConnectionResult.SUCCESS;
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        // Each reset sets the static field to null by reflection; a missing class or field makes
        // tearDown throw IllegalStateException.
        reset("com.dratelin.MNManager", "instance");
        reset("com.dratelin.ApplicationLifecycleListener", "instance");
        reset("com.dratelin.database.MNWorkQueue", "instance");
        reset("com.zalralor.config.ConfigManager", "instance");
        reset("com.zalralor.config.ThemeManager", "instance");
        reset("com.zalralor.helpers.PreferenceManager", "instance");
        reset("com.zalralor.mediaplayer.MediaPlayerHelper", "instance");
    }

    private static void reset(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
