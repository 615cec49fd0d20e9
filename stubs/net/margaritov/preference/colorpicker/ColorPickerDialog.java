// Stand-in for the colour-picker library of this name, which no reachable registry serves.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Only what the app calls: a dialog with a preview and a seek bar for each channel (alpha, red,
 * green, blue; alpha only when its slider is visible); OK hands the chosen colour to the listener.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final View preview;
    /** Alpha, red, green and blue, 0 to 255 each. */
    private final SeekBar[] channels = new SeekBar[4];
    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        preview.setBackgroundColor(initialColor);
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 96);
        int[] values = {Color.alpha(initialColor), Color.red(initialColor),
                Color.green(initialColor), Color.blue(initialColor)};
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SeekBar(context);
            channels[i].setMax(255);
            channels[i].setProgress(values[i]);
            channels[i].setOnSeekBarChangeListener(this);
            layout.addView(channels[i]);
        }
        setAlphaSliderVisible(false);
        setView(layout);
        // OK here reports the colour built from the sliders. The library's dialog has no OK
        // button; it reports the colour when its new-colour panel is tapped, then closes.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onColorChanged(getColor());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        channels[0].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private int getColor() {
        return Color.argb(channels[0].getProgress(), channels[1].getProgress(),
                channels[2].getProgress(), channels[3].getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        preview.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
