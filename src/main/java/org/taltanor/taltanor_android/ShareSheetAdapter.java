/*
 * Shows share sheets by Parse object id, one row each with a title, a donation total and the
 * thumbnail of the first share in the sheet that is not hidden. Binding tags the row with its
 * sheet id and reads the sheet from the Parse local datastore in the background. The callback
 * checks the tag before touching the row, so a recycled row keeps only its latest sheet. Within
 * the callback, unloaded child shares and the pledge are fetched synchronously from the same
 * datastore. A tap on a loaded row opens BrowseSharesActivity with every share id in the sheet,
 * starting at the first.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.parse.GetCallback;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ShareSheetAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied, so the caller's list is what the rows read.
     */
    private ArrayList<String> sheetIds;

    public ShareSheetAdapter(ArrayList<String> sheetIds){
        this.sheetIds = sheetIds;
    }

    /**
     * Replaces the ids and redraws every row.
     */
    public void setSheetIds(ArrayList<String> sheetIds){
        this.sheetIds = sheetIds;
        notifyDataSetChanged();
    }

    public SheetViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sharesheet_list, parent, false);

        return new SheetViewHolder(parent.getContext(), itemView);
    }

    public void bindViewHolder(final SheetViewHolder holder, final int position){

        // Clearing sheet makes taps on this row do nothing until its own fetch succeeds.
        final String objectId = sheetIds.get(position);
        // A recycled holder drops the sheet of its earlier row, and only the fetch of its latest
        // row fills it.
        holder.sheet = null;
        // The tag is the row's current sheet id, checked by the callback below.
        holder.itemView.setTag(objectId);

        ParseObject.createWithoutData("ShareSheet", objectId)
                .fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject object, com.parse.ParseException e) {
                if (!objectId.equals(holder.itemView.getTag())) {
                    return;
                }
                if (e == null) {
                    holder.sheet = object;

                    //Go through each share in the shareSheet
                    ArrayList<ParseObject> parseObjects = (ArrayList) object.get("shareObjs");
                    for (int i = 0; i < parseObjects.size(); i++) {
                        ParseObject child = parseObjects.get(i);

                        // Loads the child from the local datastore on the callback's thread; a
                        // child that fails to load is skipped and the next one is tried.
                        if(!child.isDataAvailable()){
                            try {
                                child.fetchFromLocalDatastore();
                            } catch (com.parse.ParseException e1) {
                                e1.printStackTrace();
                                continue;
                            }
                        }

                        // The first child not marked hidden decides the row's contents; if every
                        // child is hidden or fails, this bind sets no title, total or image.
                        if(!child.getBoolean("hidden")) {
                            // Set the title for the sheet

                            holder.titleText.setText(object.getString("feedTitle"));

                            //Set donation total
                            ParseObject pledge = object.getParseObject("pledgeObj");
                            if (!pledge.isDataAvailable()) {
                                try {
                                    pledge.fetchFromLocalDatastore();
                                } catch (com.parse.ParseException e1) {
                                    e1.printStackTrace();
                                    // A pledge that fails to load moves on to the next child,
                                    // which tries the same pledge fetch again.
                                    continue;
                                }
                            }

                            double donationTotal = pledge.getDouble("donationTotal");

                            // donationTotal is formatted as US currency, for example 250.0 as
                            // "$250.00".
                            String donationTotalString =
                                    NumberFormat.getCurrencyInstance(Locale.US).format(donationTotal);

                            holder.totalText.setText(donationTotalString);


                            ParseFile thumbnail = child.getParseFile("finalImageThumbnail");
                            if(thumbnail != null){
                                // The plain http scheme is swapped for the https host written
                                // here, as in ShareGridAdapter.
                                Uri uri = Uri.parse(thumbnail.getUrl().replace("http://","https://s3.amazonaws.com/"));
                                Picasso.with(holder.thumbnail.getContext()).
                                        load(uri).placeholder(R.raw.place_holder).into(holder.thumbnail);
                            }else{
                                Log.e("ShareSheetListAdapter", "finalImage not found");
                                Picasso.with(holder.thumbnail.getContext()).
                                        load(R.raw.place_holder).fit().centerCrop().into(holder.thumbnail);
                            }
                            // Stops after the first visible child, so only one thumbnail is loaded
                            // per row.
                            break;
                        }
                    }
                }else{
                    Log.e("ShareSheetListAdapter",
                            "Error: shareSheet not in local datastore, objectId = " + objectId, e);
                    Crashlytics.logException(e);
                }
            }
        });
    }

    @Override
    public int getItemCount(){
        return sheetIds.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position){
        bindViewHolder((SheetViewHolder)holder, position);
    }

    /**
     * Static, so it reaches no adapter state; the context it starts activities from is the
     * parent's.
     */
    public static class SheetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;
        TextView titleText;
        TextView totalText;
        ParseObject sheet;

        private Context context;

        public SheetViewHolder(Context context, View itemView){
            super(itemView);

            thumbnail = (ImageView)itemView.findViewById(R.id.shareThumbnailImageView);
            titleText = (TextView)itemView.findViewById(R.id.feedTitleTextView);
            totalText = (TextView)itemView.findViewById(R.id.donationTotalTextView);

            this.context = context;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row whose sheet is not in yet opens nothing.
            if (sheet == null) {
                return;
            }
            ArrayList<String> shareObjectIds = new ArrayList<String>();

            // Null entries are skipped, and the rest keep their order in shareObjs.
            ArrayList<ParseObject> parseObjects = (ArrayList) sheet.get("shareObjs");
            for(int i = 0; i < parseObjects.size(); i++){
                ParseObject share = parseObjects.get(i);
                if(share != null){
                    shareObjectIds.add(share.getObjectId());

                }
            }

            // The event records the first share id of the sheet with the current user's id and
            // name.
            Answers.getInstance().logCustom(new CustomEvent("browsedTrending")
                    .putCustomAttribute("shareId", shareObjectIds.get(0))
                    .putCustomAttribute("userId", ParseUser.getCurrentUser().getObjectId())
                    .putCustomAttribute("username", ParseUser.getCurrentUser().getUsername()));

            Intent intent = new Intent(context, BrowseSharesActivity.class);
            intent.putStringArrayListExtra("shareObjectIds", shareObjectIds);
            // The browser opens at the first share of the list.
            intent.putExtra("scrollPosition", 0);

            context.startActivity(intent);
        }
    }
}
