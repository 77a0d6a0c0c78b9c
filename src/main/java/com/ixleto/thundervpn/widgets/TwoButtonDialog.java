/*
 * A confirm-or-cancel dialog with a title and message from string resources. The constructor only
 * resolves the strings, and onCreateView inflates the layout and binds the views. setUiBeforShow
 * then writes the texts and registers both buttons. A click dismisses first and then reports OK or
 * cancel to the optional listener.
 */
package com.ixleto.thundervpn.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flyco.dialog.utils.CornerUtils;
import com.flyco.dialog.widget.base.BaseDialog;
import com.ixleto.thundervpn.R;

public class TwoButtonDialog extends BaseDialog<TwoButtonDialog> implements View.OnClickListener {

    private String title = "";
    private String content = "";

    protected TextView titleView, contentView;
    protected Button okButton, cancelButton;

    public TwoButtonDialog(Context context, int title, int content) {
        super(context);
        this.title = context.getString(title);
        this.content = context.getString(content);
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.textTitle);
        contentView = view.findViewById(R.id.textContent);

        okButton = view.findViewById(R.id.buttonOK);
        cancelButton = view.findViewById(R.id.buttonCancel);
    }

    public interface TwoButtonListener {
        void onOk();

        void onCancel();
    }

    /**
     * Optional; with no listener both buttons still close the dialog.
     */
    private TwoButtonListener listener;

    public TwoButtonDialog setListener(TwoButtonListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonCancel:
                // Dismiss comes before the callback here, the reverse of the other dialogs, so the
                // listener runs after the dialog has been asked to close.
                dismiss();

                if (listener != null)
                    listener.onCancel();
                break;
            case R.id.buttonOK:
                dismiss();

                if (listener != null)
                    listener.onOk();
                break;
        }
    }

    @Override
    public View onCreateView() {
        widthScale(0.85f);
        View view = View.inflate(mContext, R.layout.dialog_two_button, null);
        bindViews(view);
        view.setBackgroundDrawable(CornerUtils.cornerDrawable(Color.parseColor("#ffffff"), dp2px(8)));
        return view;
    }

    @Override
    public void setUiBeforShow() {
        // Texts are set here rather than in bindViews, so they are written each time the dialog is
        // about to show.
        titleView.setText(title);
        contentView.setText(content);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

}
