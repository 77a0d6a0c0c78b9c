/*
 * A two-choice dialog offering to sign up or to try, whose text comes only from its layout.
 * onCreateView inflates the layout and binds both buttons. setUiBeforShow registers this dialog as
 * their click handler. A click calls the matching listener method and then dismisses.
 */
package com.ixleto.thundervpn.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.flyco.dialog.utils.CornerUtils;
import com.flyco.dialog.widget.base.BaseDialog;
import com.ixleto.thundervpn.R;

public class TryCautionDialog extends BaseDialog<TryCautionDialog> implements View.OnClickListener {
    public interface TryCautionListener {
        void onSignUp();

        void onTry();
    }

    protected Button signUpButton, tryButton;

    public TryCautionDialog(Context context) {
        super(context);
    }

    private void bindViews(View view) {
        signUpButton = view.findViewById(R.id.buttonSignUpNow);
        tryButton = view.findViewById(R.id.buttonTry);
    }

    TryCautionListener listener;

    /**
     * Returns nothing, so it is called as its own statement rather than chained.
     */
    public void setListener(TryCautionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSignUpNow:
                if (listener != null) {
                    listener.onSignUp();
                }
                break;
            case R.id.buttonTry:
                if (listener != null) {
                    listener.onTry();
                }
                break;
            // Clicks from other views return before dismiss, leaving the dialog open.
            default:
                return;
        }
        // Dismiss runs after the listener for both buttons, even with no listener set.
        dismiss();
    }

    @Override
    public View onCreateView() {
        widthScale(0.85f);
        View view = View.inflate(mContext, R.layout.dialog_try_caution, null);
        bindViews(view);
        view.setBackgroundDrawable(CornerUtils.cornerDrawable(Color.parseColor("#ffffff"), dp2px(8)));
        return view;
    }

    @Override
    public void setUiBeforShow() {
        signUpButton.setOnClickListener(this);
        tryButton.setOnClickListener(this);
    }

}
