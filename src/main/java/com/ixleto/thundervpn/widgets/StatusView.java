/*
 * An image view that signals availability through its background color: busy shows yellow, while
 * available and idle share green. The enum setter maps a status to a color. The string overload
 * parses a case-insensitive name into the enum and delegates to it. The constructor sets a shape
 * background and scale type, then starts in BUSY.
 */
package com.ixleto.thundervpn.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixleto.thundervpn.R;

public class StatusView extends AppCompatImageView {
    public enum Availability {
        AVAILABLE, BUSY, IDLE
    }

    /**
     * Colors are fixed per instance; AVAILABLE and IDLE map to the same one.
     */
    int availableColor = Color.parseColor("#00ff00");
    int busyColor = Color.parseColor("#ffff00");

    public StatusView(@NonNull Context context) {
        this(context, null);
    }

    public StatusView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(ContextCompat.getDrawable(context, R.drawable.shape_empty));
        } else {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.shape_empty));
        }
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setStatus(Availability.BUSY);
    }

    Availability status = Availability.BUSY;

    public Availability getStatus() {
        return this.status;
    }

    public void setStatus(Availability status) {
        this.status = status;
        int color;
        // A null status matches neither branch, so it is stored but the color stays unchanged.
        if (status == Availability.BUSY) {
            color = busyColor;
        } else if (status == Availability.AVAILABLE || status == Availability.IDLE) {
            color = availableColor;
        } else {
            return;
        }
        setBackgroundColor(color);
    }

    /**
     * Unknown strings and null are ignored and the current status is kept; e.g. "Busy" and "BUSY"
     * both give BUSY.
     */
    public void setStatus(String status) {
        Availability availability;
        if ("busy".equalsIgnoreCase(status)) {
            availability = Availability.BUSY;
        } else if ("available".equalsIgnoreCase(status)) {
            availability = Availability.AVAILABLE;
        } else if ("idle".equalsIgnoreCase(status)) {
            availability = Availability.IDLE;
        } else {
            return;
        }
        setStatus(availability);
    }

}
