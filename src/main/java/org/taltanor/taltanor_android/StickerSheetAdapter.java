/*
 * Fills a grid with the stickers of one pledge. The constructor fetches the pledge from the local
 * datastore, and on success runs LoadStickersTask. That task walks the pledge's stickerGroups and
 * their stickers on a background thread, fetching each sticker and building a VectorSticker. On
 * the main thread, onPostExecute swaps in the built list, sorts it by order, refreshes the grid
 * and calls the listener's notifyStickersLoaded. Until then the grid is empty. Each cell is
 * square, a quarter of the display width on each side, and tapping one passes its sticker to
 * onStickerSelected.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StickerSheetAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty, so getItemCount returns 0 until loading finishes.
     */
    private ArrayList<VectorSticker> stickers;
    /**
     * Filled by the background task; the grid's stickers list takes it on the main thread once done.
     */
    private ArrayList<VectorSticker> loadedStickers;
    private StickerSheetListener listener;
    /**
     * Total stickers across all groups, minus one for each sticker that fails to fetch or build.
     */
    private int stickerCount = 0;
    private ParseObject pledge;
    private Context context;

    /**
     * If the pledge fetch fails, the error is only logged, the grid stays empty and
     * notifyStickersLoaded is never called.
     */
    public StickerSheetAdapter(String pledgeId, StickerSheetListener listener, Context context) {
        stickers = new ArrayList<>();
        this.listener = listener;
        this.context = context;
        ParseObject pledgeParseObject = ParseObject.createWithoutData("Pledge", pledgeId);
        pledgeParseObject.fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject pledgeObject, ParseException e) {
                if (e == null) {
                    pledge = pledgeObject;
                    new LoadStickersTask().execute();
                } else {
                    Log.e("VectorStickerAdapter", "done: ", e);
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Runs inside doInBackground, because fetchIfNeeded and the sticker constructor, which
     * downloads the SVG, block.
     */
    private void loadStickers() {
        loadedStickers = new ArrayList<>();

        ArrayList<ParseObject> stickerGroupList = (ArrayList<ParseObject>) pledge.get("stickerGroups");
        // With no groups, or a null first group, nothing is built, but onPostExecute still
        // installs the empty list and notifies the listener.
        if (stickerGroupList.isEmpty() || stickerGroupList.get(0) == null) {
            return;
        }

        // A first pass counts every sticker so the second pass knows when the last one has been
        // handled.
        for (int i = 0; i < stickerGroupList.size(); i++) {
            ArrayList<ParseObject> stickerList = (ArrayList<ParseObject>) stickerGroupList.get(i).get("stickers");
            stickerCount += stickerList.size();
        }

        for (int i = 0; i < stickerGroupList.size(); i++) {
            ParseObject stickerGroupDetailsObject = stickerGroupList.get(i);
            ArrayList<ParseObject> stickerList = (ArrayList<ParseObject>) stickerGroupDetailsObject.get("stickers");
            for (int j = 0; j < stickerList.size(); j++) {
                ParseObject stickerDetailsObject = stickerList.get(j);
                try {
                    // Fetches the sticker's own fields if only a pointer was stored in the group.
                    stickerDetailsObject.fetchIfNeeded();
                } catch (ParseException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    stickerCount--;
                    // An unfetched sticker cannot be built; it is counted out once.
                    continue;
                }
                try {
                    // Group index times 1000 plus position is the sort key, e.g. group 1, sticker
                    // 2 gives 1002, which keeps group order and then position within a group.
                    VectorSticker sticker = new VectorSticker(stickerDetailsObject, (i * 1000) + j);
                    loadedStickers.add(sticker);
                    // The list size plus the stickers counted out equals the stickers handled so
                    // far, so this is reached only at the last sticker. Example: 3 stickers, the
                    // second fails, the count drops to 2, and the third sticker brings the size to
                    // 2.
                    if (loadedStickers.size() >= stickerCount){
                        return;
                    }
                } catch (Exception e) {
                    // A sticker whose constructor throws, for example one with no svgFile, is
                    // counted out the same way as a failed fetch.
                    stickerCount--;
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }
    }

    private void onStickersLoaded() {
        Log.d("VectorStickerAdapter", "stickersLoaded: ");
        // The whole list is swapped in at once on the main thread, so the grid never sees a partly
        // built list.
        stickers = loadedStickers;
        Collections.sort(stickers, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareStickers((VectorSticker) o1, (VectorSticker) o2);
            }

            int compareStickers(VectorSticker s1, VectorSticker s2) {
                // Ascending by order, restoring group-then-position order.
                return s1.order - s2.order;
            }
        });
        notifyDataSetChanged();
        listener.notifyStickersLoaded();
    }

    @Override
    public int getItemCount() {
        return stickers != null ? stickers.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindStickerHolder((StickerViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createStickerViewHolder(viewGroup, i);
    }

    public StickerViewHolder createStickerViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.item_sticker_sheet, viewGroup, false);

        WindowManager wm = (WindowManager) viewGroup.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The cell is square, with each side a quarter of the display width, e.g. 1080 px gives
        // 270 px.
        view.setLayoutParams(new LinearLayout.LayoutParams(size.x/4, size.x/4));

        return new StickerViewHolder(view);
    }

    public void bindStickerHolder(StickerViewHolder gridViewHolder, int position) {
        if (gridViewHolder.thumbnail != null) {
            // getBitmap may render the sticker's SVG on its first call, which then runs on the
            // main thread.
            gridViewHolder.thumbnail.setImageBitmap(stickers.get(position).getBitmap());
        }
    }

    class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;

        StickerViewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.sticker_thumbnail);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at click time, so the sticker matches the row's current
            // place in the list.
            int position = getAdapterPosition();
            listener.onStickerSelected(stickers.get(position));
        }
    }

    /**
     * onPostExecute runs on the main thread, which is why the list swap and the notifications
     * happen there.
     */
    private class LoadStickersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            loadStickers();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onStickersLoaded();
        }
    }
}
