/*
 * Shows a list of strings, one TextView row from item_search_result each, and reports a tapped
 * row's position to an OnResultSelectedListener. The constructor copies the given strings into the
 * adapter's own list, and a null list gives an empty one. Because the class extends the raw
 * RecyclerView.Adapter, the overridden create and bind methods cast to and call typed helpers that
 * work with ResultViewHolder.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchResultsAdapter extends RecyclerView.Adapter {

    /**
     * Receives the adapter position of the tapped row, which equals the index of its string in the
     * list given to the constructor.
     */
    public interface OnResultSelectedListener {
        void onResultSelected(int position);
    }

    private ArrayList<String> items = new ArrayList<>();
    private OnResultSelectedListener listener;

    /**
     * The strings are added to this adapter's own list, so later changes to the caller's list do
     * not reach the rows.
     */
    public SearchResultsAdapter(ArrayList<String> items, OnResultSelectedListener listener){
        this.items.clear();
        if(items != null) {
            this.items.addAll(items);
        }
        this.listener = listener;
    }

    public ResultViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_search_result, parent, false);

        return new ResultViewHolder(view);
    }

    public void bindViewHolder(ResultViewHolder holder, final int position){
        String item = items.get(position);
        holder.resultText.setText(item);
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position){
        bindViewHolder((ResultViewHolder)holder, position);
    }

    public class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView resultText;
        public ResultViewHolder(View itemView){
            super(itemView);

            resultText = (TextView) itemView.findViewById(R.id.item_search_result_result_textview);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v){
            // The position is the row's index in items, so the listener can use it on any list
            // built in the same order.
            int position = getAdapterPosition();

            listener.onResultSelected(position);
        }
    }
}
