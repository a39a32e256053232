// Stand-in for IndicatorSeekBar (com.warkiz.widget): a seek bar over a float range [min, max],
// optionally in ticks, with an indicator text above the thumb showing the value. It is built on a
// real android.widget.SeekBar (child view), which takes the touches.
// Layout attributes (app:...): isb_min, isb_max, isb_progress (floats), isb_ticks_count (int, >= 2
// makes the bar step between that many evenly spaced values), isb_progress_value_float (boolean:
// show and step the value with one decimal), isb_show_indicator (boolean, default true).
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class IndicatorSeekBar extends LinearLayout {
    private final SeekBar seekBar;
    private final TextView indicator;
    private float min = 0f;
    private float max = 100f;
    private float value = 0f;
    private int ticksCount = 0;
    private boolean floatValue = false;
    private boolean showIndicator = true;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                String v = attrValue(context, attrs, i);
                if (v == null) continue;
                try {
                    switch (name) {
                        case "isb_min": min = Float.parseFloat(v); break;
                        case "isb_max": max = Float.parseFloat(v); break;
                        case "isb_progress": value = Float.parseFloat(v); break;
                        case "isb_ticks_count": ticksCount = (int) Float.parseFloat(v); break;
                        case "isb_progress_value_float": floatValue = Boolean.parseBoolean(v); break;
                        case "isb_show_indicator": showIndicator = !"false".equals(v) && !"none".equals(v); break;
                        default: break;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (max < min) max = min;
        indicator = new TextView(context);
        indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        indicator.setGravity(Gravity.CENTER_HORIZONTAL);
        indicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar.setMax(steps());
        value = clamp(value);
        seekBar.setProgress(toStep(value));
        value = fromStep(seekBar.getProgress());
        updateIndicator();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int step, boolean fromUser) {
                if (!fromUser) return; // programmatic changes are reported by setProgress itself
                value = fromStep(step);
                updateIndicator();
                notifySeeking(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (listener != null) listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    /** Reads attribute i as text, resolving a resource reference (@integer/.., @dimen/.., @bool/..). */
    private static String attrValue(Context context, AttributeSet attrs, int i) {
        int res = attrs.getAttributeResourceValue(i, 0);
        if (res != 0) {
            try {
                TypedValue tv = new TypedValue();
                context.getResources().getValue(res, tv, true);
                if (tv.type == TypedValue.TYPE_FLOAT) return String.valueOf(tv.getFloat());
                if (tv.type == TypedValue.TYPE_INT_BOOLEAN) return String.valueOf(tv.data != 0);
                if (tv.type >= TypedValue.TYPE_FIRST_INT && tv.type <= TypedValue.TYPE_LAST_INT) return String.valueOf(tv.data);
                if (tv.type == TypedValue.TYPE_DIMENSION) return String.valueOf(tv.getDimension(context.getResources().getDisplayMetrics()));
                CharSequence s = tv.coerceToString();
                return s == null ? null : s.toString();
            } catch (Exception e) {
                return null;
            }
        }
        return attrs.getAttributeValue(i);
    }

    /**
     * Without ticks the library's bar moves continuously between min and max. This stub steps by
     * 1, or by 0.1 with isb_progress_value_float, so a user's drag gives only those values. For
     * example, min 0 and max 5 with float values gives 50 steps of 0.1.
     */
    private int steps() {
        if (ticksCount >= 2) return ticksCount - 1;
        float range = max - min;
        int steps = Math.round(floatValue ? range * 10f : range);
        return Math.max(steps, 1);
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    private int toStep(float v) {
        if (max <= min) return 0;
        return Math.round((clamp(v) - min) / (max - min) * steps());
    }

    private float fromStep(int step) {
        if (max <= min) return min;
        return min + (max - min) * step / steps();
    }

    private void updateIndicator() {
        indicator.setText(floatValue ? String.format(Locale.getDefault(), "%.1f", value) : String.valueOf(Math.round(value)));
    }

    private void notifySeeking(boolean fromUser) {
        if (listener == null) return;
        SeekParams p = new SeekParams(this);
        p.progress = Math.round(value);
        p.progressFloat = value;
        p.fromUser = fromUser;
        p.thumbPosition = ticksCount >= 2 ? seekBar.getProgress() : -1;
        listener.onSeeking(p);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb to {@code progress} (clamped to [min, max], snapped to a tick) and reports it. */
    public synchronized void setProgress(float progress) {
        int step = toStep(progress);
        seekBar.setProgress(step);
        value = ticksCount >= 2 || !floatValue ? fromStep(step) : clamp(progress);
        updateIndicator();
        notifySeeking(false);
    }

    public void setProgress(int progress) {
        setProgress((float) progress);
    }

    public int getProgress() {
        return Math.round(value);
    }

    public float getProgressFloat() {
        return value;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public void setMin(float min) {
        this.min = min;
        if (max < min) max = min;
        seekBar.setMax(steps());
        setProgress(value);
    }

    public void setMax(float max) {
        this.max = Math.max(max, min);
        seekBar.setMax(steps());
        setProgress(value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        indicator.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
