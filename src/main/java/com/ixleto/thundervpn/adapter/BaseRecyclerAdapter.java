/*
 * Provides a base for RecyclerView adapters that show one row layout: subclasses inflate rows with
 * inflateView, wrap them in ClickableViewHolder and read data through getItem. The adapter keeps
 * the caller's list by reference, so addItems and any outside change to that list share one store,
 * and getItemCount comes straight from its size. A tap or long press on a row's root view reaches
 * the registered listener as that row's layout position.
 */
package com.ixleto.thundervpn.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * <ul>
 *          <li>包含基本的RecyclerView数据使用</li>
 *          <li>使用带基类的ViewHolder来实现点击事件封装，但不会干涉其他手势事件的实现，可以通过多重继承或组合模式扩展使用</li>
 *          <li>单ViewType列表继承此类即可，多ViewType可以继承RecyclerView.ViewHolder来实现</li>
 * </ul>
 */
public abstract class BaseRecyclerAdapter<T extends BaseRecyclerAdapter.ClickableViewHolder, DT> extends RecyclerView
        .Adapter<T> {

    /**
     * Held by reference, not copied, so a null list makes getItemCount, getItem and addItems
     * throw.
     */
    private  List<DT> items;

    private Context context;

    private OnItemClickListener clickListener;

    private OnItemLongClickListener longClickListener;

    private int layoutResId;

    private boolean enabled = true;

    public BaseRecyclerAdapter(Context context, List<DT> items, int resId) {
        this.items = items;
        this.context = context;
        layoutResId = resId;
    }

    public View inflateView(ViewGroup parent){
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params of the row's root are applied.
        return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent,false);
    }

    public DT getItem(int position){
        return items.get(position);
    }

    public List<DT> getItems(){
        return items;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.clickListener = listener;
    }
    public void addItems(List<DT> list) {
        // Redraws every row rather than only the appended range, since notifyDataSetChanged gives
        // no positions.
        items.addAll(list);
        notifyDataSetChanged();
    }

    public Context getContext(){
        return context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ClickableViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener{

        protected Context context;
        protected View rootView;
        public ClickableViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            rootView = itemView;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Layout position is the index as currently drawn, which can differ from the adapter
            // index while updates are still pending.
            int position = getLayoutPosition();
            if(clickListener!=null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getLayoutPosition();
            if(longClickListener!=null){
                longClickListener.onItemLongClick(position);
            }
            // Returning true consumes the long press even when no listener is set, so no plain
            // click follows it.
            return true;
        }
    }

    public interface OnItemClickListener{
        public void onItemClick(int position);
    }

    public interface OnItemLongClickListener{
        public void onItemLongClick(int position);
    }
}
