/*
 * A dialog with a title, a message and an OK button that stays disabled until a per-second
 * countdown reaches zero. The caller sets the seconds with setSeconds before show. onCreateView
 * inflates the layout and fills the texts, setUiBeforShow wires the button, and show disables it
 * and posts the first tick on a Handler. Each tick decrements the counter and refreshes the label.
 * It then either reschedules itself one second later or, at zero, hides the counter and enables
 * OK. Pressing OK calls the optional listener and then dismisses.
 */
package com.ixleto.thundervpn.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flyco.dialog.utils.CornerUtils;
import com.flyco.dialog.widget.base.BaseDialog;
import com.ixleto.thundervpn.R;

public class CountdownDialog extends BaseDialog<CountdownDialog> implements View.OnClickListener {
    private String title = "";
    private String content = "";

    protected TextView titleView, contentView, counterView;
    protected Button okButton;

    /**
     * Remaining seconds, read when the views are bound and then decremented by each tick, so it
     * must be set before the dialog is shown.
     */
    private int seconds = 0;

    public CountdownDialog(Context context, int title, int content) {
        super(context);
        this.title = context.getString(title);
        this.content = context.getString(content);
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.textTitle);
        contentView = view.findViewById(R.id.textContent);
        counterView = view.findViewById(R.id.textCounter);
        okButton = view.findViewById(R.id.buttonOK);

        titleView.setText(title);
        contentView.setText(content);
        // R.string.second is used as a format string with the count as its argument.
        counterView.setText(String.format(getContext().getString(R.string.second), seconds));
    }

    public CountdownDialog setSeconds(int seconds) {
        this.seconds = seconds;
        return this;
    }

    public interface OnCountdownListener {
        void onConfirm();
    }

    OnCountdownListener listener;

    public CountdownDialog setOnCountdownListener(OnCountdownListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonOK:
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView() {
        widthScale(0.85f);
        View view = View.inflate(mContext, R.layout.dialog_pay_success, null);
        bindViews(view);
        view.setBackgroundDrawable(CornerUtils.cornerDrawable(Color.parseColor("#ffffff"), dp2px(8)));
        return view;
    }

    @Override
    public void setUiBeforShow() {
        okButton.setOnClickListener(this);
    }

    /**
     * A no-argument Handler posts to the looper of the thread that builds the dialog, and the
     * ticks update views, so that thread must be the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Trace with 3 seconds: the label shows 3 when bound, then 2, 1 and 0 at one-second
            // steps, and the tick that reaches 0 hides it and enables OK. The count must start
            // above zero for this branch to be reached.
            seconds--;
            counterView.setText(String.format(getContext().getString(R.string.second), seconds));
            if (seconds == 0) {
                counterView.setVisibility(View.INVISIBLE);
                okButton.setEnabled(true);
            } else {
                handler.postDelayed(countdownTask, 1000);
            }
        }
    };

    @Override
    public void show() {
        // okButton is bound during the view creation that show triggers, so it is touched only
        // after super.show.
        super.show();
        okButton.setEnabled(false);
        handler.postDelayed(countdownTask, 1000);
    }
}
