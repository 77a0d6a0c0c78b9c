/*
 * Shows long, screen-centred toasts built from the z_custom_toast layout with an icon and message.
 * The two methods differ only in the icon: the launcher icon for success and a warning drawable
 * for warnings. A null or empty message shows nothing.
 */
package com.ixleto.thundervpn.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleto.thundervpn.R;

public class Toasts {

    public static void showSuccessToast(Context context, CharSequence message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        //inflate view
        View customToastView = LayoutInflater.from(context).
                inflate(R.layout.z_custom_toast, null);
        // set the icon
        ((ImageView) customToastView.findViewById(R.id.toast_image)).setImageResource(R.mipmap.ic_launcher);
        // set the text
        ((TextView) customToastView.findViewById(R.id.toast_text)).setText(message);

        // A Toast created with new and given setView shows this custom view instead of the
        // standard text-only layout.
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(customToastView);
        toast.show();
    }

    public static void showWarningToast(Context context, CharSequence message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // inflate view
        View customToastView = LayoutInflater.from(context).
                inflate(R.layout.z_custom_toast, null);
        // set the icon
        ((ImageView) customToastView.findViewById(R.id.toast_image)).setImageResource(R.drawable.ic_warning);
        // set the text
        ((TextView) customToastView.findViewById(R.id.toast_text)).setText(message);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(customToastView);
        toast.show();
    }
}
