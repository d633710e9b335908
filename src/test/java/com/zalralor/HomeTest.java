/*
 * Checks the home screen and how the launcher starts the SDK. It covers the list rows and the
 * track a tap opens, the service started on create, and foreground tracking through
 * ApplicationLifecycleListener across two home screens. The last test toggles MNManager's SDK
 * switch and the BLE system feature, clearing started services before each launch so only that
 * launch's services are inspected.
 */
package com.zalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dratelin.ApplicationLifecycleListener;
import com.dratelin.MNManager;
import com.dratelin.services.SetupIntentService;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;

import net.manageapps.app_38741.Device;
import net.manageapps.app_38741.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 17, the home screen, and job 2, the launcher starting the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.powerOff();
    }

    @Test
    public void homeListsTheMusicRowsAndATapOpensTheTrack() {
        // setup() takes the activity through create, start and resume.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.home_list);
        assertEquals(3, list.getAdapter().getCount());
        // A ListView has no child views before measure and layout, so getChildAt(1) would be null
        // without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("City Rain", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Nora Vale", ((TextView) list.getChildAt(1).findViewById(R.id.row_artist)).getText().toString());

        // Position and id 1 are the second row, which opens MusicDetailActivity with guid track-2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MusicDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("track-2", opened.getStringExtra("guid"));
    }

    @Test
    public void creatingTheLauncherStartsSetupAndTheAppIsForegroundWhileResumed() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Setup is the first service started by creating the launcher.
        Intent started = shadowOf(device.context()).getNextStartedService();
        assertEquals(SetupIntentService.class.getName(), started.getComponent().getClassName());
        assertFalse(ApplicationLifecycleListener.getInstance().isAppInBackground());

        // a second home screen resumes, then the first one stops: the app is still in front
        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class).setup();
        // Stopping the first screen while the second is resumed keeps the app in front. The app
        // counts as background only after the second screen stops as well.
        controller.pause().stop();
        assertFalse(ApplicationLifecycleListener.getInstance().isAppInBackground());
        second.pause().stop();
        assertTrue(ApplicationLifecycleListener.getInstance().isAppInBackground());
    }

    @Test
    public void theLauncherStartsNothingWithTheSdkDisabledOrWithoutBle() {
        // With the SDK disabled, launching starts no service at all.
        MNManager.getInstance(device.context()).disableSDK();
        // Clearing the record makes getNextStartedService see only the next launch.
        shadowOf(device.context()).clearStartedServices();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(shadowOf(device.context()).getNextStartedService());

        MNManager.getInstance(device.context()).enabledSDK();
        // BLE is off while the SDK is on. Other services may start, but the loop drains the record
        // and checks that none is SetupIntentService.
        shadowOf(device.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(device.context()).clearStartedServices();
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent started;
        while ((started = shadowOf(device.context()).getNextStartedService()) != null) {
            assertFalse(SetupIntentService.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
