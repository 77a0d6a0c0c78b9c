/*
 * Shows a list of Message items in the item_message layout, filling each row's title, content and
 * date text. RecyclerView calls onCreateViewHolder and onBindViewHolder, which forward to
 * createHolder and bindViewHolder. Those cast the raw holder and item to the message types, so the
 * list passed in must hold only Message objects.
 */
package com.ixleto.thundervpn.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.model.Message;

import java.util.List;

public class MessageAdapter extends BaseRecyclerAdapter {

    private Context context;

    public MessageAdapter(Context context, List<Message> items) {
        super(context, items, R.layout.item_message);
        this.context = context;
    }

    @Override
    public View inflateView(ViewGroup parent) {
        return super.inflateView(parent);
    }

    public MessageViewHolder createHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(inflateView(parent));
    }

    public void bindViewHolder(MessageViewHolder holder, int position) {
        // The base class is extended without type arguments, so getItem returns Object and needs
        // this cast.
        Message message = (Message) getItem(position);
        holder.titleView.setText(message.getTitle());
        holder.contentView.setText(message.getContent());
        holder.dateView.setText(message.getDateTime());
    }

    class MessageViewHolder extends BaseRecyclerAdapter.ClickableViewHolder {

        protected TextView titleView;
        protected TextView dateView;
        protected TextView contentView;

        MessageViewHolder(View itemView) {
            // The adapter's stored context, not the row view's, is handed to the base holder.
            super(MessageAdapter.this.getContext(), itemView);
            titleView = itemView.findViewById(R.id.textMessageTitle);
            dateView = itemView.findViewById(R.id.textDateTime);
            contentView = itemView.findViewById(R.id.textMessageContent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MessageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
