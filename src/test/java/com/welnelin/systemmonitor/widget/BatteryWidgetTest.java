/*
 * Robolectric tests for the battery widget. The first test places widgets and checks three things:
 * no image is drawn before a battery reading exists, a later placement draws the earlier widget's
 * image in its stored colour, and tapping each image opens the configuration activity for that
 * widget. The second test drives the configuration activity: it pages with the next and prev
 * buttons, changes a seek bar and the colour picker, checks the preview, and then saves. Both
 * tests share the static BatteryService.currentInfo and the default shared preferences, whose keys
 * start with the widget id.
 */
package com.welnelin.systemmonitor.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnelin.systemmonitor.BatteryCircleView;
import com.welnelin.systemmonitor.battery.BatteryInfo;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.lite.R;
import com.welnelin.systemmonitor.util.Device;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes decoded bitmaps hold really drawn pixels, which the pixel check in
 * the first test depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.WallpaperShadow.class)
public class BatteryWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @Test
    public void placedWidgetsWaitForAReadingThenShowTheirCircleAndOpenTheirOwnConfiguration() {
        int first = shadowOf(manager).createWidget(BatteryWidgetProvider.class, R.layout.battery_widget_layout);
        // The options change arrives before any battery reading has been saved, so the check below
        // expects that no image file exists yet.
        new BatteryWidgetProvider().onAppWidgetOptionsChanged(app, manager, first, new Bundle());
        // The image file name is the widget id followed by "bttrywidgetimg.png", for example
        // "1bttrywidgetimg.png" in the app's files directory.
        assertFalse(app.getFileStreamPath(first + "bttrywidgetimg.png").exists());

        // currentInfo is static, so this reading also stays in place for any test that runs later
        // in the same process.
        BatteryService.currentInfo = new BatteryInfo();
        BatteryService.currentInfo.level = 50;
        BatteryService.saveCurrentBatteryInfo(app);
        // The first widget's saved background colour fills its disc.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(first + "-innerCircleBG", Color.RED).commit();
        // The first widget's file is only checked after this second placement, so placing a widget
        // must redraw the widgets already placed, using the saved reading and the colour stored
        // just before.
        int second = shadowOf(manager).createWidget(BatteryWidgetProvider.class, R.layout.battery_widget_layout);
        Bitmap image = BitmapFactory.decodeFile(app.getFileStreamPath(first + "bttrywidgetimg.png").getPath());
        // The sample is taken at the horizontal middle, three quarters of the way down; in a
        // 100×100 image that is pixel (50, 75), and it must equal Color.RED exactly.
        assertEquals(Color.RED, image.getPixel(image.getWidth() / 2, image.getHeight() * 3 / 4));

        // Each click is followed by exactly one getNextStartedActivity call, which takes that
        // intent off the queue, so every intent is checked against the widget that was clicked.
        for (int widget : new int[]{first, second}) {
            shadowOf(manager).getViewFor(widget).findViewById(R.id.batteryWidgetImage).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(BatteryWidgetConfigActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(widget, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
    }

    @Test
    public void configurationStepsPreviewsAndSavesTheWidgetsSettings() throws Exception {
        final int widget = shadowOf(manager).createWidget(BatteryWidgetProvider.class, R.layout.battery_widget_layout);
        Activity activity = Robolectric.buildActivity(BatteryWidgetConfigActivity.class, new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
        BatteryCircleView preview = (BatteryCircleView) activity.findViewById(R.id.batteryView);

        // After two next clicks the circle-width page is shown and the percentage page is hidden.
        activity.findViewById(R.id.nextButton).performClick();
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.circleWidthLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.percentageLayout).getVisibility());
        ((SeekBar) activity.findViewById(R.id.circleWidthSeekBar)).setProgress(150);
        // setProgress called from code still reaches the activity's change listener (with fromUser
        // false), so the preview updates without a touch.
        assertEquals(150, preview.getInnerCircleWidth());
        assertEquals("Inner circle width: 150",
                ((TextView) activity.findViewById(R.id.circleWidthText)).getText().toString());
        // Three prev clicks undo the two next clicks and try one step further back; the page left
        // visible must hold percentageCircleWidthLayout.
        activity.findViewById(R.id.prevButton).performClick();
        activity.findViewById(R.id.prevButton).performClick();
        activity.findViewById(R.id.prevButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.percentageCircleWidthLayout).getVisibility());

        activity.findViewById(R.id.colorSquare).performClick();
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> channels = new ArrayList<>();
        // The picker's seek bars are collected in layout order: alpha, red, green, blue. That
        // order matches the argb array.
        findSeekBars(picker.getWindow().getDecorView(), channels);
        // Alpha is set to 255 even though its slider is hidden, because a hidden slider still
        // counts towards the colour.
        int[] argb = {255, 10, 200, 30};
        for (int i = 0; i < argb.length; i++) {
            channels.get(i).setProgress(argb[i]);
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any tasks posted to the main looper by the colour callback before the
        // preview and the square are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Color.argb(255, 10, 200, 30) is 0xFF0AC81E.
        int chosen = Color.argb(255, 10, 200, 30);
        assertEquals(chosen, preview.getTextColor());
        assertEquals(chosen, ((ColorDrawable) activity.findViewById(R.id.colorSquare).getBackground()).getColor());

        // This is the count before saving; the wait at the end passes only once the count has
        // risen above it.
        final int redraws = redraws();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widget, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Keys are the widget id followed by "-textColor", such as "1-textColor". The default of 0
        // makes a missing key fail the assertion.
        assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(app).getInt(widget + "-textColor", 0));
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(app).getInt(widget + "-innerCircleWidth", 0));
        assertTrue(activity.isFinishing());
        // The redraw after saving is checked through a Callable handed to Device.await rather than
        // read once, so a later update can still satisfy it.
        Device.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return redraws() > redraws;
            }
        });
    }

    private static int redraws() {
        return Device.broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    }

    /**
     * The SeekBar check comes first, and a SeekBar is not a ViewGroup, so the search stops at each
     * bar and collects the bars depth first in child order.
     */
    private static void findSeekBars(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) {
            found.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findSeekBars(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
