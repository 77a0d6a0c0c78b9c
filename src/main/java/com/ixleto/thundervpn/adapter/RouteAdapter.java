/*
 * Lists server profiles in the item_route layout and highlights one selected row. Each bind sets
 * the status indicator from the English status. It then shows either the Chinese status and name
 * or the English status and info, and shades the row whose position equals selectedPosition.
 * setSelectedPosition stores the new index and redraws every row, which also clears the old
 * highlight.
 */
package com.ixleto.thundervpn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.shadowsocks.database.Profile;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.util.LanguageUtil;
import com.ixleto.thundervpn.widgets.StatusView;

import java.util.List;

public class RouteAdapter extends BaseRecyclerAdapter {

    private Context context;

    /**
     * -1 means no row is selected, since no bound position ever equals it.
     */
    private int selectedPosition = -1;

    public RouteAdapter(Context context, List<Profile> items) {
        super(context, items, R.layout.item_route);
        this.context = context;
    }

    @Override
    public View inflateView(ViewGroup parent) {
        return super.inflateView(parent);
    }

    public RouteViewHolder createHolder(ViewGroup parent, int viewType) {
        return new RouteViewHolder(inflateView(parent));
    }

    public void bindViewHolder(RouteViewHolder holder, final int position) {
        Profile profile = (Profile) getItem(position);
        // The indicator always takes the English status string, whatever the display language.
        holder.statusView.setStatus(profile.getStatusEn());
        if(LanguageUtil.isChinese()) {
            holder.statusText.setText(profile.getStatus());
            holder.routeText.setText(profile.getName());
        } else {
            holder.statusText.setText(profile.getStatusEn());
            holder.routeText.setText(profile.getInfo());
        }
        if (position == selectedPosition) {
            // An ARGB string: alpha 0x20 over black gives a faint grey shade.
            holder.container.setBackgroundColor(Color.parseColor("#20000000"));
        } else {
            // 0 is fully transparent, clearing a shade left on a recycled holder from a previously
            // selected row.
            holder.container.setBackgroundColor(0);
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // The full refresh is what removes the shade from the previously selected row.
        notifyDataSetChanged();
    }

    class RouteViewHolder extends BaseRecyclerAdapter.ClickableViewHolder {

        protected LinearLayout container;
        protected StatusView statusView;
        protected TextView statusText;
        protected TextView routeText;

        RouteViewHolder(View itemView) {
            super(RouteAdapter.this.getContext(), itemView);
            container = itemView.findViewById(R.id.container);
            statusView = itemView.findViewById(R.id.statusView);
            statusText = itemView.findViewById(R.id.textStatus);
            routeText = itemView.findViewById(R.id.textRoute);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((RouteViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
