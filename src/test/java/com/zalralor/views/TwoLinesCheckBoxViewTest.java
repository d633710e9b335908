/*
 * Tests that TwoLinesCheckBoxView, built from an attribute set inside a set-up HomeActivity, shows
 * the given texts in fixed colours on a fixed background, starts checked when stateChecked is
 * true, and calls its listener only for changes made after the listener is set. Each test gets a
 * new Device and activity, and tearDown powers the device off so the app's singletons do not carry
 * over to the next test.
 */
package com.zalralor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalralor.devpackage.home.HomeActivity;

import net.manageapps.app_38741.Device;
import net.manageapps.app_38741.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 23: the two-line checkbox inflated in an activity of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoLinesCheckBoxViewTest {

    private final Device device = new Device();
    /**
     * Fields initialise in declaration order, so the Device has already set features, permissions
     * and the VendorApi before the activity is built and set up.
     */
    private final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

    @After
    public void tearDown() {
        device.powerOff();
    }

    @Test
    public void itShowsItsAttributesInTheThemeColoursAndReportsCheckChanges() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.primaryText, "Shuffle")
                .addAttribute(R.attr.secondaryText, "Play the tracks in random order")
                .addAttribute(R.attr.stateChecked, "true")
                .build();
        TwoLinesCheckBoxView view = new TwoLinesCheckBoxView(activity, attrs);
        TextView title = view.findViewById(R.id.text_title);
        TextView description = view.findViewById(R.id.text_description);
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        assertEquals("Shuffle", title.getText().toString());
        assertEquals(Color.parseColor("#212121"), title.getCurrentTextColor());
        assertEquals("Play the tracks in random order", description.getText().toString());
        assertEquals(Color.parseColor("#616161"), description.getCurrentTextColor());
        assertEquals(Color.parseColor("#FAFAFA"), ((ColorDrawable) view.getBackground()).getColor());
        assertTrue(checkBox.isChecked());

        final List<Boolean> changes = new ArrayList<>();
        // Unchecks the box while no listener is set; the click below then toggles it from false to
        // true.
        checkBox.setChecked(false);
        assertTrue(changes.isEmpty());
        view.setCheckChangeListener(new TwoLinesCheckBoxView.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(boolean isChecked) {
                changes.add(isChecked);
            }
        });
        // performClick toggles the box, so exactly one change is expected, with the value true,
        // giving the list text [true].
        checkBox.performClick();
        assertEquals("[true]", changes.toString());
    }

    @Test
    public void absentAttributesShowEmptyTextUnchecked() {
        // With an empty attribute set, both texts come out empty and the box starts unchecked.
        TwoLinesCheckBoxView view = new TwoLinesCheckBoxView(activity, Robolectric.buildAttributeSet().build());
        assertEquals("", ((TextView) view.findViewById(R.id.text_title)).getText().toString());
        assertEquals("", ((TextView) view.findViewById(R.id.text_description)).getText().toString());
        assertFalse(((CheckBox) view.findViewById(R.id.checkbox)).isChecked());
    }
}
