/*
 * Shows filter items as fixed-size tiles and reports a tap on a tile to a FilterAdapterListener,
 * passing the tile's Parse object. All tiles share one height, taken from the parent list the
 * first time a tile is made, and each tile is 100 pixels narrower than it is tall. setItems swaps
 * in a new list and rebinds every row.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.ArrayList;

public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.FilterViewHolder> {
    private ArrayList<FilterItem> items;
    private FilterAdapterListener listener;
    private int itemHeight = 0;
    private Context context;

    public FilterListAdapter(Context context, ArrayList<FilterItem> items, FilterAdapterListener listener) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    /**
     * The adapter keeps the given list itself, so later changes to that list show after the next
     * notify.
     */
    public void setItems(ArrayList<FilterItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_filter_list, parent, false);
        // The height is read once and then reused. While the parent still measures 0, it is read
        // again at the next creation. With a parent 400 pixels tall, each tile is 300 by 400.
        if (itemHeight == 0) {
            itemHeight = parent.getMeasuredHeight();
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(itemHeight - 100, itemHeight));
        return new FilterViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder filterViewHolder, int i) {
        FilterItem item = items.get(i);
        filterViewHolder.title.setText(item.getName());
        filterViewHolder.thumbnail.setImageBitmap(item.getThumbnail());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface FilterAdapterListener {
        void onFilterSelected(ParseObject filter);
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;
        TextView title;
        private Context context;

        public FilterViewHolder(Context context, View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.item_filter_list_thumbnail);
            title = (TextView) view.findViewById(R.id.item_filter_list_title);
            this.context = context;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tap is resolved against the current items list at tap time, and setItems may
            // have replaced that list since the bind.
            int pos = getAdapterPosition();
            listener.onFilterSelected(items.get(pos).getObject());
        }
    }
}
