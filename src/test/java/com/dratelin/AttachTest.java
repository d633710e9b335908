/*
 * Robolectric tests of the SDK's start. The first checks that values read when the app starts are
 * cached, and that the app counts as in the foreground once an activity is set up. The second
 * checks that reading properties fails with SDKSetupException when the file is missing or holds no
 * keys. Each test uses a new Device and powers it off afterwards.
 */
package com.dratelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Base64;

import com.dratelin.cache.CacheManager;
import com.dratelin.exceptions.SDKSetupException;
import com.dratelin.utils.Utils;
import com.zalralor.devpackage.home.HomeActivity;

import net.manageapps.app_38741.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Job 1: the SDK attaches when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        device.powerOff();
    }

    @Test
    public void appStartCachesThePropertiesAndRegistersTheLifecycleCallbacks() {
        Context context = device.context();
        assertEquals("https://sandbox2.mobileapi.vendor.example", CacheManager.getURI(context));
        // The expected header is HTTP Basic: the key and secret joined by a colon, then Base64
        // encoded with NO_WRAP so that no line break ends up in it.
        assertEquals("Basic " + Base64.encodeToString("demo-app-key:demo-secret".getBytes(), Base64.NO_WRAP),
                CacheManager.getAuthString(context));
        assertEquals("test", CacheManager.getRole(context));
        assertEquals("notification_icon", CacheManager.getNotificationsSmallIconName(context));
        assertEquals("app_icon", CacheManager.getNotificationsLargeIconName(context));
        assertFalse(CacheManager.isBTScanningDisabled(context));
        assertTrue(CacheManager.isDebugEnabled(context));

        // Before any activity exists, the listener reports the background; setting one up through
        // Robolectric moves it to the foreground.
        assertTrue(ApplicationLifecycleListener.getInstance().isAppInBackground());
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertFalse(ApplicationLifecycleListener.getInstance().isAppInBackground());
    }

    @Test
    public void aMissingOrEmptyPropertiesFileFailsSetup() throws Exception {
        // The system AssetManager has none of the app's assets, so it covers the missing-file
        // case; the second one holds the file with no keys.
        for (final AssetManager assets : new AssetManager[]{Resources.getSystem().getAssets(), assetsWithEmptyProperties()}) {
            // Wraps the device context and swaps only getAssets, so readProperties sees these
            // assets.
            Context context = new ContextWrapper(device.context()) {
                @Override
                public AssetManager getAssets() {
                    return assets;
                }
            };
            try {
                Utils.readProperties(context);
                fail("no SDKSetupException");
            } catch (SDKSetupException expected) {
                // the SDK refuses to set up
            }
        }
    }

    /**
     * An apk whose only asset is a properties file without keys.
     */
    private static AssetManager assetsWithEmptyProperties() throws Exception {
        // Writes a zip with a single entry under assets/ and loads it by reflection through the
        // ApkAssets and AssetManager.Builder classes, which are not part of the public SDK.
        File apk = File.createTempFile("empty-properties", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/mobiquity.properties"));
            zip.write("# nothing set\n".getBytes("UTF-8"));
            zip.closeEntry();
        }
        Class<?> apkAssets = Class.forName("android.content.res.ApkAssets");
        Object loaded = apkAssets.getMethod("loadFromPath", String.class).invoke(null, apk.getPath());
        Class<?> builderClass = Class.forName("android.content.res.AssetManager$Builder");
        Object builder = builderClass.getConstructor().newInstance();
        builderClass.getMethod("addApkAssets", apkAssets).invoke(builder, loaded);
        return (AssetManager) builderClass.getMethod("build").invoke(builder);
    }
}
