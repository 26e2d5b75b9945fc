/*
 * Stores an integer preference chosen with a slider in a dialog. The constructor reads the
 * message, label suffix, default and maximum from android-namespace XML attributes. Building the
 * dialog view loads the persisted value and records it as both the original and the pending value.
 * Each slider move updates the label and the pending value. Closing persists the pending value, or
 * the original one on cancel.
 */
package com.syvofen.nakedbrowserprolts;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SliderDialogPreference extends DialogPreference implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {
 
    private TextView messageView;
    private TextView valueView;
    private SeekBar seekBar;
    private Context context;
    private String dialogMessage;
    private String suffix;
    /**
     * The value written on close. Each slider move updates it, and building the view seeds it from
     * storage.
     */
    private int pendingValue = 0;
    private int currentValue;
    /**
     * The value read when the dialog was built; cancel writes this back.
     */
    private int originalValue;
    private int defaultValue;
    private int maxValue;
 
    public SliderDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
 
        this.context = context;
        dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        // Missing attributes fall back to a default of 0 and a maximum of 100.
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }
 
    @Override 
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // Relies on onCreateDialogView having created seekBar first.
        seekBar.setMax(this.maxValue);
        seekBar.setProgress(this.currentValue);
    }
 
    @Override 
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
 
        messageView = new TextView(context);
        if (dialogMessage != null) {
            messageView.setText(dialogMessage);
            layout.addView(messageView);
        }
 
        // Must exist before setProgress below, because that call can run onProgressChanged, which
        // writes to this view.
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
 
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);
 
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        currentValue = getPersistedInt(defaultValue);
        // The maximum is set before the progress so a stored value is not clipped. With max 200
        // and a stored 150, setting progress first would clamp it to the default maximum of 100.
        seekBar.setMax(this.maxValue);
        seekBar.setProgress(currentValue);
        originalValue = currentValue;

        pendingValue = currentValue;
 
        return layout;
    }
 
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            pendingValue = originalValue;
        } 
        // Always writes a value. For example, opened at 40, moved to 70 and then cancelled, 40 is
        // written back.
        persistInt(pendingValue);
    } 
 
 
    @Override 
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
 
    	String t = String.valueOf(value);
        // Shows the number, plus the suffix when one is set; 70 with suffix "%" shows "70%".
        valueView.setText(suffix == null ? t : t.concat(suffix));
        pendingValue = value;
    } 
 
    @Override 
    public void onStartTrackingTouch(SeekBar seek) {}
 
    @Override 
    public void onStopTrackingTouch(SeekBar seek) {}
}
