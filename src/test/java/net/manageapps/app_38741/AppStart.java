/*
 * Runs the app as a device would, writing what happens to standard output. It fixes the location,
 * sets up HomeActivity, runs the services setup started and lists the requests the VendorApi from
 * Device.standIn() received. It then clicks the first home list row and builds MusicDetailActivity
 * from the intent that click started. For each screen it prints the visible texts and saves a PNG
 * under target/screenshots. The qualifiers give a 360x640 dp xhdpi screen, and NATIVE graphics
 * mode makes draw produce real pixels.
 */
package net.manageapps.app_38741;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.ListView;

import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.VendorApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start (the README's start command): boots the app on the Robolectric device, opens
 * the launcher, prints what the screen shows and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.powerOff();
    }

    @Test
    public void start() throws IOException {
        // The location is set before the activity is built, so a fix already exists when setup
        // runs.
        device.setLocation(52.3702, 4.8952);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the services the activity started during setup; the VendorApi has no requests to
        // list until this has run.
        device.runServices();
        for (VendorApi.Request request : Device.standIn().received()) {
            System.out.println("== SDK -> vendor API stand-in: " + request.method + " https://" + request.host
                    + request.path + " " + request.status);
        }
        show("home", home);

        ListView list = home.findViewById(R.id.home_list);
        // Needs the list to have laid out at least one row: getChildAt(0) is null otherwise.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Robolectric only records the activity started by the click, so that recorded intent is
        // used to build and set up the detail screen here.
        MusicDetailActivity detail = Robolectric.buildActivity(MusicDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        device.waitForImages();
        show("music-detail", detail);
    }

    static void show(String name, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen: " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root, "  ");
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png").getAbsoluteFile();
        // Creates target/screenshots on the first run; it already exists on later runs.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file);
    }

    private static void printTexts(View view, String indent) {
        // A hidden or fully transparent view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        // Only non-empty texts are printed, all at the same indent, because the recursion passes
        // the indent on unchanged.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
