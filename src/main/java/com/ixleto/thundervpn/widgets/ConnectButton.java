/*
 * An image button that shows one of two preloaded icons for a connection state and whose enabled
 * flag follows a numeric state code. The constructors chain to the three-argument one, which loads
 * both icons, swaps in a shape background and sets the starting status. Callers pass numeric codes
 * to applyState, which maps them to a ConnectionState through setStatus. setStatus swaps the icon
 * only for the two settled states and leaves the image as it is while connecting or disconnecting.
 */
package com.ixleto.thundervpn.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixleto.thundervpn.R;

public class ConnectButton extends AppCompatImageButton {

    /**
     * Both icons are loaded once in the constructor and reused on every status change.
     */
    private Drawable onIcon, offIcon;
    /**
     * Padding in dp, converted to pixels each time it is applied; at 0 the icon fills the view.
     */
    private int iconPadding = 0;

    public ConnectButton(@NonNull Context context) {
        this(context, null);
    }

    public ConnectButton(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectButton(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onIcon = ContextCompat.getDrawable(context, R.drawable.on);
        offIcon = ContextCompat.getDrawable(context, R.drawable.off);
        // setBackground exists only from API 16; older devices use setBackgroundDrawable with the
        // same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(ContextCompat.getDrawable(context, R.drawable.shape_empty));
        } else {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.shape_empty));
        }
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setSoundEffectsEnabled(false);
        setIconPadding(iconPadding);
        // No connection exists yet, so the button starts as DISCONNECTED with the off icon.
        setStatus(ConnectionState.DISCONNECTED);
    }

    public enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
    }

    /**
     * Scales dp by the display density and rounds; e.g. 8 dp at density 2.75 gives 22 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(context.getResources().getDisplayMetrics().density * dp);
    }

    private void setIconPadding(int padding) {
        padding = dpToPx(getContext(), padding);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * The initializer runs after super() but before the constructor body, so the constructor's
     * setStatus call overwrites this same value.
     */
    ConnectionState status = ConnectionState.DISCONNECTED;

    // Maps a numeric connection state to the button status; only states 2 and 4 leave the button enabled
    public void applyState(int state, boolean animated) {
        // Codes outside 0 to 4 keep the current status but are still disabled by the check after
        // the switch; e.g. 1 gives CONNECTING and a disabled button.
        switch (state) {
            case 0:
            case 4:
                setStatus(ConnectionState.DISCONNECTED);
                break;
            case 1:
                setStatus(ConnectionState.CONNECTING);
                break;
            case 2:
                setStatus(ConnectionState.CONNECTED);
                break;
            case 3:
                setStatus(ConnectionState.DISCONNECTING);
                break;
            default:
                break;
        }
        setEnabled(state == 2 || state == 4);
    }

    public ConnectionState getStatus() {
        return this.status;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Transitional states are stored but return early, so the last settled icon stays visible;
     * e.g. CONNECTED then DISCONNECTING keeps the on icon.
     */
    public void setStatus(ConnectionState status) {
        this.status = status;
        Drawable drawable;
        if (this.status == ConnectionState.CONNECTED) {
            drawable = onIcon;
        } else if (this.status == ConnectionState.DISCONNECTED) {
            drawable = offIcon;
        } else {
            return;
        }
        setImageDrawable(drawable);
        // Padding is reapplied after each image swap.
        setIconPadding(iconPadding);
    }

}
