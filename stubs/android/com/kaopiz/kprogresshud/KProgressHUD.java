// Stand-in for the KProgressHUD progress dialog: a dialog with a progress bar and two labels, built in code.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD extends Dialog {
    public enum Style { SPIN_INDETERMINATE, ANNULAR_DETERMINATE }

    private final LinearLayout box;
    private final TextView label, details;
    private ProgressBar bar;
    private int maxProgress = 100;

    private KProgressHUD(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(pad / 2f);
        box.setBackground(background);
        label = text(context);
        details = text(context);
        box.addView(label);
        box.addView(details);
        setStyle(Style.SPIN_INDETERMINATE);
        setContentView(box);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private static TextView text(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setVisibility(View.GONE);
        return view;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        if (bar != null) box.removeView(bar);
        boolean spin = style == Style.SPIN_INDETERMINATE;
        bar = spin ? new ProgressBar(getContext()) : new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(spin);
        bar.setMax(maxProgress);
        box.addView(bar, 0);
        return this;
    }

    public KProgressHUD setLabel(String text) {
        return setText(label, text);
    }

    public KProgressHUD setDetailsLabel(String text) {
        return setText(details, text);
    }

    private KProgressHUD setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        setCancelable(cancellable);
        return this;
    }

    public KProgressHUD setMaxProgress(int max) {
        maxProgress = max;
        bar.setMax(max);
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD setAnimationSpeed(int scale) {
        return this;
    }

    public void setProgress(int progress) {
        bar.setProgress(progress);
    }
}
