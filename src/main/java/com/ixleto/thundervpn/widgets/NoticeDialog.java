/*
 * A single-button message dialog built on the flyco BaseDialog. It takes a title and message
 * either as string resource ids or as strings. It inflates its layout at an 0.85 width scale on a
 * white rounded background and fills in the texts when the views are bound. setUiBeforShow wires
 * the OK button, and a click runs the optional listener before dismissing.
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

public class NoticeDialog extends BaseDialog<NoticeDialog> implements View.OnClickListener {

    private String title = "";
    private String content = "";

    protected TextView titleView, contentView;
    protected Button okButton;

    public NoticeDialog(Context context, int title, int content) {
        super(context);
        this.title = context.getString(title);
        this.content = context.getString(content);
    }

    /**
     * Takes text directly for messages built at runtime; both constructors only store the strings,
     * which reach the views in bindViews.
     */
    public NoticeDialog(Context context, String title, String content) {
        super(context);
        this.title = title;
        this.content = content;
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.textTitle);
        contentView = view.findViewById(R.id.textContent);
        okButton = view.findViewById(R.id.buttonOK);

        titleView.setText(title);
        contentView.setText(content);
    }

    public interface OnOkListener {
        void onConfirm();
    }

    OnOkListener listener;

    public NoticeDialog setOnOkListener(OnOkListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        // Only the OK button is registered, so other ids fall through with no effect.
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
        View view = View.inflate(mContext, R.layout.dialog_notice, null);
        bindViews(view);
        // The 8 dp corner radius is converted to pixels by the base dialog's dp2px.
        view.setBackgroundDrawable(CornerUtils.cornerDrawable(Color.parseColor("#ffffff"), dp2px(8)));
        return view;
    }

    @Override
    public void setUiBeforShow() {
        okButton.setOnClickListener(this);
    }

}
