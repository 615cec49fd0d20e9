/*
 * Lets the user style one home-screen battery widget through a live BatteryCircleView preview
 * drawn over the wallpaper, with seven settings panels shown one at a time. onCreate wires every
 * control and reads the widget id from the launching intent. It then loads that widget's saved
 * values from default shared preferences into the preview and syncs the sliders, labels and
 * swatches to them. The seek bar and color-picker listeners write straight into the preview, so
 * the preview holds the pending settings. Choosing a menu item copies those settings back into
 * preferences, returns RESULT_OK and broadcasts an update to the widget provider.
 */
package com.welnelin.systemmonitor.widget;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.welnelin.systemmonitor.BatteryCircleView;
import com.welnelin.systemmonitor.resources.R;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

/**
 * The activity is itself the listener for the percentage seek bar only; every other seek bar and
 * button gets its own listener field declared further down.
 */
public class BatteryWidgetConfigActivity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Live preview and the holder of the pending settings: every listener writes into it, and the
     * save path reads the values back from its getters.
     */
    private BatteryCircleView batteryCircle;

    private SeekBar percentageSeekBar;
    private SeekBar circleWidthSeekBar;
    private SeekBar percentageCircleWidthSeekBar;
    private SeekBar outerCircleWidthSeekBar;

    private TextView percentageText;
    private TextView circleWidthText;
    private TextView outerCircleWidthText;

    private View percentageLayout;
    private View nextButton;
    private View prevButton;
    private View textColorLayout;
    private View textColorSquare;
    private View circleWidthLayout;
    private View innerCircleColorLayout;
    private View innerCircleColorSquare;
    private View innerCircleBgLayout;
    private View innerCircleBgColorSquare;
    private View outerCircleWidthLayout;
    private View percentageCircleWidthLayout;

    /**
     * Panels shown one at a time, in the order built in onCreate; currentPage always stays a valid
     * index into this array because both navigation listeners wrap around.
     */
    private View[] pages;
    private int currentPage;

    /**
     * Id of the widget being configured, taken from the launching intent and used as the prefix of
     * every preference key; for example, widget 7 stores its text color under "7-textColor".
     */
    private int widgetId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_circle_layout);

        batteryCircle = (BatteryCircleView) findViewById(R.id.batteryView);

        percentageSeekBar = (SeekBar) findViewById(R.id.percentageSeekBar);
        percentageSeekBar.setOnSeekBarChangeListener(this);


        // The current wallpaper becomes the preview background, so chosen colors are judged
        // against the home screen image.
        WallpaperManager manager = WallpaperManager.getInstance(getApplicationContext());
        Drawable drawable = manager.getDrawable();

        batteryCircle.setBackgroundDrawable(drawable);

        percentageText = (TextView) findViewById(R.id.percentageText);
        percentageLayout = findViewById(R.id.percentageLayout);

        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextClickListener);
        prevButton = findViewById(R.id.prevButton);
        prevButton.setOnClickListener(prevClickListener);

        textColorLayout = findViewById(R.id.textColorLayout);
        textColorLayout.setOnClickListener(textColorClickListener);
        textColorSquare = findViewById(R.id.colorSquare);
        textColorSquare.setBackgroundColor(batteryCircle.getTextColor());
        textColorSquare.setOnClickListener(textColorClickListener);

        circleWidthLayout = findViewById(R.id.circleWidthLayout);
        circleWidthSeekBar = (SeekBar) findViewById(R.id.circleWidthSeekBar);
        circleWidthSeekBar.setProgress(batteryCircle.getInnerCircleWidth());
        circleWidthSeekBar.setOnSeekBarChangeListener(innerCircleWidthListener);

        circleWidthText = (TextView) findViewById(R.id.circleWidthText);


        innerCircleColorLayout = findViewById(R.id.innerCircleColorLayout);
        innerCircleColorLayout.setOnClickListener(innerCircleColorClickListener);
        innerCircleColorSquare = findViewById(R.id.colorInnerCircle);
        innerCircleColorSquare.setBackgroundColor(batteryCircle.getInnerCircleColor());
        innerCircleColorSquare.setOnClickListener(innerCircleColorClickListener);

        innerCircleBgLayout = findViewById(R.id.innerCircleBgColorLayout);
        innerCircleBgColorSquare = findViewById(R.id.colorInnerCircleBg);
        innerCircleBgColorSquare.setOnClickListener(innerCircleBgClickListener);
        innerCircleBgLayout.setOnClickListener(innerCircleBgClickListener);

        outerCircleWidthLayout = findViewById(R.id.outerCircleWidthLayout);
        outerCircleWidthText = (TextView) findViewById(R.id.outerCircleWidthText);
        outerCircleWidthSeekBar = (SeekBar) findViewById(R.id.outerCircleWidthSeekBar);
        outerCircleWidthSeekBar.setOnSeekBarChangeListener(outerCircleWidthListener);

        percentageCircleWidthLayout = findViewById(R.id.percentageCircleWidthLayout);
        percentageCircleWidthSeekBar = (SeekBar) findViewById(R.id.percentageCircleWidthSeekBar);
        // Start value only; it is overwritten by the saved or default width once preferences are
        // applied below.
        percentageCircleWidthSeekBar.setProgress(175);
        percentageCircleWidthSeekBar.setOnSeekBarChangeListener(percentageCircleWidthListener);

        pages = new View[]{
                percentageLayout, textColorLayout, circleWidthLayout, innerCircleColorLayout,
                innerCircleBgLayout, outerCircleWidthLayout, percentageCircleWidthLayout
        };
        // Opens on the percentage panel; showCurrentPage hides the other six.
        currentPage = 0;
        showCurrentPage();

        // The cancel result is preset, so leaving by back, or the early finish below, reports the
        // widget as not configured.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        // Without extras, widgetId keeps its field default of 0, which equals
        // INVALID_APPWIDGET_ID, so the check below also catches a missing extras bundle.
        if (extras != null)
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // The defaults apply the first time a widget is configured, when no key for its id exists
        // yet; the 0x00000000 default leaves the inner background fully transparent.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        batteryCircle.setTextColor(preferences.getInt(widgetId + "-textColor", Color.WHITE));
        batteryCircle.setInnerCircleWidth(preferences.getInt(widgetId + "-innerCircleWidth", 100));
        batteryCircle.setInnerCircleColor(preferences.getInt(widgetId + "-innerCircleColor", Color.BLACK));
        batteryCircle.setOuterCircleWidth(preferences.getInt(widgetId + "-outerCircleWidth", 10));
        batteryCircle.setPercentageCircleWidth(preferences.getInt(widgetId + "-percentageCircleWidth", 100));
        batteryCircle.setInnerCircleBgColor(preferences.getInt(widgetId + "-innerCircleBG", 0x00000000));

        // Swatches, labels and sliders are refreshed here because the values shown earlier were
        // read from the view before preferences were applied.
        circleWidthSeekBar.setProgress(batteryCircle.getInnerCircleWidth());
        outerCircleWidthSeekBar.setProgress(batteryCircle.getOuterCircleWidth());
        percentageCircleWidthSeekBar.setProgress(batteryCircle.getPercentageCircleWidth());
        textColorSquare.setBackgroundColor(batteryCircle.getTextColor());
        circleWidthText.setText("Inner circle width: " + batteryCircle.getInnerCircleWidth());
        innerCircleColorSquare.setBackgroundColor(batteryCircle.getInnerCircleColor());
        outerCircleWidthText.setText("Outer circle width: " + batteryCircle.getOuterCircleWidth());
        innerCircleBgColorSquare.setBackgroundColor(batteryCircle.getInnerCircleBgColor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_configure_battery_widget, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any menu item saves, because the handler does not check which item was chosen. The six keys
     * match the ones onCreate reads and the provider reads and deletes, so a renamed key must
     * change in all three places.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(widgetId + "-textColor", batteryCircle.getTextColor());
        editor.putInt(widgetId + "-innerCircleWidth", batteryCircle.getInnerCircleWidth());
        editor.putInt(widgetId + "-innerCircleColor", batteryCircle.getInnerCircleColor());
        editor.putInt(widgetId + "-outerCircleWidth", batteryCircle.getOuterCircleWidth());
        editor.putInt(widgetId + "-percentageCircleWidth", batteryCircle.getPercentageCircleWidth());
        editor.putInt(widgetId + "-innerCircleBG", batteryCircle.getInnerCircleBgColor());
        // commit writes synchronously, so the values are stored before the update broadcast below
        // makes the provider read them.
        editor.commit();


        // The result carries the widget id back to the host, and RESULT_OK replaces the preset
        // cancel so the widget is kept.
        Intent resultValue = new Intent();
        resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();

        // The broadcast is addressed to the provider and holds every id it owns, so its onUpdate
        // redraws all battery widgets with the new settings. The application context is used
        // because this activity has already called finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Context context = getApplicationContext();
                Intent intent = new Intent(context, BatteryWidgetProvider.class);
                final ComponentName thisWidget = new ComponentName(context, BatteryWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                int[] ids = manager.getAppWidgetIds(thisWidget);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
        ).start();

        return true;
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Wraps forward: with seven panels, page 6 plus 1 becomes 7 % 7 = 0, the first panel.
            currentPage = (currentPage + 1) % pages.length;
            showCurrentPage();
        }
    };

    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Wraps backward: going back from page 0 gives -1, which is replaced by pages.length -
            // 1 = 6, the last panel.
            currentPage--;
            if (currentPage < 0) {
                currentPage = pages.length - 1;
            }
            showCurrentPage();
        }
    };

    /**
     * Each width listener writes the progress into the preview and calls invalidate so the circle
     * redraws at once. The label is updated too, so it matches even when the progress is set from
     * code.
     */
    private OnSeekBarChangeListener outerCircleWidthListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            batteryCircle.setOuterCircleWidth(progress);
            batteryCircle.invalidate();
            outerCircleWidthText.setText("Outer circle width: " + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private OnSeekBarChangeListener percentageCircleWidthListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This width has no label, so only the preview is updated.
            batteryCircle.setPercentageCircleWidth(progress);
            batteryCircle.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private OnSeekBarChangeListener innerCircleWidthListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            batteryCircle.setInnerCircleWidth(progress);
            batteryCircle.invalidate();
            circleWidthText.setText("Inner circle width: " + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Opens a color picker seeded with the preview's current text color; the alpha slider lets
     * translucent colors be chosen.
     */
    private View.OnClickListener textColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ColorPickerDialog dialog = new ColorPickerDialog(BatteryWidgetConfigActivity.this, batteryCircle.getTextColor());
            dialog.setOnColorChangedListener(textColorChangedListener);
            dialog.setAlphaSliderVisible(true);
            dialog.show();
        }
    };
    /**
     * A picked color goes to both the swatch and the preview, so the swatch always shows the value
     * that will be saved.
     */
    private ColorPickerDialog.OnColorChangedListener textColorChangedListener = new ColorPickerDialog.OnColorChangedListener() {
        @Override
        public void onColorChanged(int color) {
            textColorSquare.setBackgroundColor(color);
            batteryCircle.setTextColor(color);
            batteryCircle.invalidate();
        }
    };

    /**
     * Same pattern as the text color picker, but for the inner circle color.
     */
    private View.OnClickListener innerCircleColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ColorPickerDialog dialog = new ColorPickerDialog(BatteryWidgetConfigActivity.this, batteryCircle.getInnerCircleColor());
            dialog.setOnColorChangedListener(innerCircleColorChangedListener);
            dialog.setAlphaSliderVisible(true);
            dialog.show();
        }
    };
    private ColorPickerDialog.OnColorChangedListener innerCircleColorChangedListener = new ColorPickerDialog.OnColorChangedListener() {
        @Override
        public void onColorChanged(int color) {
            innerCircleColorSquare.setBackgroundColor(color);
            batteryCircle.setInnerCircleColor(color);
            batteryCircle.invalidate();
        }
    };

    /**
     * Same pattern again, for the inner circle background; its default, loaded in onCreate, is
     * fully transparent.
     */
    private View.OnClickListener innerCircleBgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ColorPickerDialog dialog = new ColorPickerDialog(BatteryWidgetConfigActivity.this, batteryCircle.getInnerCircleBgColor());
            dialog.setOnColorChangedListener(innerCircleBgChangedListener);
            dialog.setAlphaSliderVisible(true);
            dialog.show();
        }
    };
    private ColorPickerDialog.OnColorChangedListener innerCircleBgChangedListener = new ColorPickerDialog.OnColorChangedListener() {
        @Override
        public void onColorChanged(int color) {
            innerCircleBgColorSquare.setBackgroundColor(color);
            batteryCircle.setInnerCircleBgColor(color);
            batteryCircle.invalidate();
        }
    };

    /**
     * Only the panel at currentPage is visible. The rest are set to GONE rather than INVISIBLE, so
     * hidden panels take no layout space.
     */
    private void showCurrentPage() {
        for (int i = 0; i < pages.length; i++) {
            if (i == currentPage) {
                pages[i].setVisibility(View.VISIBLE);
            } else {
                pages[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * The percentage bar only moves the displayed level so the look can be tried at different
     * values; the save path stores no percentage.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        batteryCircle.setValue(progress);
        percentageText.setText("Percentage: " + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
