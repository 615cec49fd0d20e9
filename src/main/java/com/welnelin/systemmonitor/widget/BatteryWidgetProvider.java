/*
 * Draws each battery widget as a bitmap. For every widget id it builds an off-screen
 * BatteryCircleView, styles it from the preferences the config activity saved under that id, sets
 * the current battery level and renders it to a square PNG that the widget's image view loads by
 * URI. onUpdate and onAppWidgetOptionsChanged load battery info into a field before calling
 * updateWidget, which reads it, and nothing is drawn while no info is available. Tapping a widget
 * reopens the config activity for its id, and deleting a widget removes its keys and both image
 * files.
 */
package com.welnelin.systemmonitor.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.welnelin.systemmonitor.BatteryCircleView;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.resources.R;
import com.welnelin.systemmonitor.battery.BatteryInfo;
import com.welnelin.systemmonitor.battery.BatteryService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BatteryWidgetProvider extends AppWidgetProvider {

    /**
     * Set by each update entry point just before updateWidget runs; updateWidget reads its level
     * without a null check, so callers must check it first.
     */
    private BatteryInfo batteryInfo;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        batteryInfo = BatteryService.loadCurrentBatteryInfo(context);
        if (batteryInfo != null) {
            ComponentName thisWidget = new ComponentName(context, BatteryWidgetProvider.class);
            // Redraws every widget of this provider, not only the ids passed in, so the config
            // activity's broadcast and regular updates treat all instances alike.
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds) {
                updateWidget(context, widgetId, appWidgetManager);
            }
        }
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (int id : appWidgetIds) {
            editor.remove(id + "-textColor");
            editor.remove(id + "-innerCircleWidth");
            editor.remove(id + "-innerCircleColor");
            editor.remove(id + "-outerCircleWidth");
            editor.remove(id + "-percentageCircleWidth");
            editor.remove(id + "-innerCircleBG");
            // Both alternating image names are removed, since saveWidgetImage may have left either
            // one in place.
            context.getFileStreamPath(id + "bttrywidgetimg.png").delete();
            context.getFileStreamPath(id + "bttrywidgetimg_1.png").delete();
        }
        editor.commit();
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Requests battery info when the first widget is added, because onUpdate draws nothing
        // until info can be loaded.
        Intent intent = new Intent("com.example.systemmonitor.battery.ACTION_INFO_REQUEST");
        context.sendBroadcast(intent);

        super.onEnabled(context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Redraws on resize so the bitmap follows the new size, while battery info is available.
        batteryInfo = BatteryService.loadCurrentBatteryInfo(context);
        if (batteryInfo != null) {
            updateWidget(context, appWidgetId, appWidgetManager);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateWidget(Context context, int widgetId, AppWidgetManager appWidgetManager) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.battery_widget_layout);

        // Fallback side in dp for devices below Jelly Bean.
        int widgetSize = 200;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            // The square's side is the smaller of the largest reported width and largest reported
            // height, so the circle fits both ways; for example, widths 110 to 250 and heights 110
            // to 180 give min(250, 180) = 180 dp.
            widgetSize = Math.min(
                    Math.max(
                            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                    ),
                    Math.max(
                            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                    )
            );

        }

        // Converts dp to pixels. If the options report no sizes, the result is 0 and the fallback
        // 200 is then used directly as pixels.
        widgetSize = (int) MonitorView.dpToPx(widgetSize, context.getResources());
        if (widgetSize <= 0)
            widgetSize = 200;

        Bitmap widgetImage = Bitmap.createBitmap(widgetSize, widgetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(widgetImage);

        // Used only to paint onto the canvas; it is never attached to a window.
        BatteryCircleView circleView = new BatteryCircleView(context);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // These defaults cover a widget that was never configured, and the keys match those the
        // config activity saves.
        circleView.setTextColor(preferences.getInt(widgetId + "-textColor", Color.WHITE));
        circleView.setInnerCircleWidth(preferences.getInt(widgetId + "-innerCircleWidth", 10));
        circleView.setInnerCircleColor(preferences.getInt(widgetId + "-innerCircleColor", Color.GRAY));
        circleView.setOuterCircleWidth(preferences.getInt(widgetId + "-outerCircleWidth", 10));
        circleView.setPercentageCircleWidth(preferences.getInt(widgetId + "-percentageCircleWidth", 100));
        circleView.setInnerCircleBgColor(preferences.getInt(widgetId + "-innerCircleBG", 0));


        circleView.setValue(batteryInfo.level);
        circleView.draw(canvas);

        // The widget id in the file name gives each widget its own pair of image files.
        Uri imgUri = saveWidgetImage(widgetImage, widgetId + "bttrywidgetimg", context);
        remoteViews.setImageViewUri(R.id.batteryWidgetImage, imgUri);

        Intent configIntent = new Intent(context, BatteryWidgetConfigActivity.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Using the widget id as the request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras, so each tap opens the config for the right
        // widget.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, widgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.batteryWidgetImage, configPendingIntent);

        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    @SuppressLint("WorldReadableFiles")
    private static Uri saveWidgetImage(Bitmap bm, String name, Context context) {
        try {
            File file = context.getFileStreamPath(name + ".png");
            File file2 = context.getFileStreamPath(name + "_1.png");
            // Alternate between the two file names so each update yields a different URI
            if (file.exists()) {
                file.delete();
            } else {
                file2.delete();
                file2 = file;
            }
            // World-readable mode lets the home screen process open the file through its file URI.
            FileOutputStream outputStream = context.openFileOutput(file2.getName(), Context.MODE_PRIVATE | Context.MODE_WORLD_READABLE);

            // Quality 100 has no effect for PNG, which is lossless.
            bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            outputStream.close();

            return Uri.fromFile(file2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
