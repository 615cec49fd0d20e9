/*
 * A dialog preference that stores one integer chosen on a seek bar, with an optional suffix shown
 * after the number. The constructor reads its title, suffix, maximum and default from
 * android-namespace XML attributes. The dialog view is rebuilt in code each time it opens and
 * loads the stored value. Each user drag stores the value at once and notifies listeners, and a
 * positive close stores it again. The value and suffix fields are package-visible so the settings
 * fragment can build this preference's summary.
 */
package com.welnelin.systemmonitor.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener{

    /**
     * Namespace for all attribute lookups, so only android:-prefixed attributes are read.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Context context;
    private int defaultValue;
    private TextView titleView;
    private TextView valueView;
    private SeekBar seekBar;

    private String title;
    private int max;
    /**
     * Holds the last value loaded, dragged or restored; read directly by the settings fragment's
     * summary code.
     */
    int value;
    String suffix;

    /**
     * Passes a null context to the superclass and sets no fields, leaving max, the default and the
     * suffix at their zero or null values.
     */
    protected SeekBarPreference() {
        super(null);
    }

    /**
     * Built from a preference XML: android:dialogMessage is the title above the bar, android:text
     * the suffix of the number, android:max the bar's maximum and android:defaultValue the value
     * before any is stored.
     */
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        title = readString(context, attrs, "dialogMessage");
        suffix = readString(context, attrs, "text");
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        defaultValue = attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", 0);
    }

    private static String readString(Context context, AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return id == 0 ? attrs.getAttributeValue(ANDROID_NS, name) : context.getString(id);
    }

    @Override
    protected final View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are in pixels, not density-independent units.
        layout.setPadding(6, 6, 6, 6);

        titleView = new TextView(context);
        if (title != null) titleView.setText(title);
        layout.addView(titleView);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Resolves the theme's large text appearance to a style id, falling back to 0 if the theme
        // lacks it; the TypedArray is recycled once the id is read.
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.textAppearanceLarge});
        int textSize = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();
        valueView.setTextAppearance(context, textSize);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Reads the stored value on every opening, so the bar starts where the last change left
        // it; with nothing stored and a default of 0, the label shows "0" plus any suffix.
        value = getPersistedInt(defaultValue);
        valueView.setText(suffix == null ? String.valueOf(value) : String.valueOf(value) + suffix);
        // Max is set before progress because the bar clamps progress to its current maximum: with
        // max 500 and value 300, setting progress first would clamp it to the default maximum of
        // 100.
        seekBar.setMax(max);
        seekBar.setProgress(value);

        return layout;
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancel stores nothing here, but drags were already persisted in onProgressChanged, so
        // cancelling does not undo them.
        if (!positiveResult) return;
        callChangeListener(value);
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, reads the stored int with the XML default as fallback; otherwise takes
        // the value from onGetDefaultValue; either way the result is written back.
        value = restoreValue ? getPersistedInt(this.defaultValue) : (Integer) defaultValue;
        persistInt(value);
    }

    @Override
    protected final Object onGetDefaultValue(TypedArray styledAttributes, int index) {
        // Falls back to the default read in the constructor when the XML entry is missing.
        return styledAttributes.getInteger(index, defaultValue);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
        // The setProgress call while the dialog opens arrives with fromTouch false, so opening the
        // dialog neither persists nor notifies.
        if (!fromTouch) return;
        String arg = String.valueOf(value);
        valueView.setText(suffix == null ? arg : arg + suffix);
        // Every step of a drag is persisted and announced, so summaries and listeners update live
        // while the bar moves.
        this.value = value;
        callChangeListener(this.value);
        persistInt(this.value);
        notifyChanged();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar arg0) {}

    @Override
    public final void onStopTrackingTouch(SeekBar arg0) {}
}
