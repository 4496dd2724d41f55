/*
 * Shows shares, by Parse object id, as a grid of square thumbnails with like buttons, optionally
 * led by one large featured share. When featuredShareId is non-null, adapter position 0 is the
 * featured item and every other position p maps to shareIds index p - 1, so getItemCount adds one.
 * Cell sizes are worked out in onCreateViewHolder from the display width, and onBindViewHolder
 * reuses them to size images. Binding reads each share from the Parse local datastore in the
 * background, so shares must already be pinned there. Taps report the adapter position, featured
 * offset included, to an OnShareClickListener and log an Answers event.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.List;
import java.util.Locale;

public class ShareGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Display width in pixels, re-measured each time a holder is created and then used for both
     * layout sizes and Picasso resize targets while binding.
     */
    private int screenWidth;

    /**
     * Receives the raw adapter position, so with a featured share the listener must subtract one
     * to index shareIds.
     */
    public interface OnShareClickListener {
        void onItemClick(int position); //Do something with the clicked share!
    }

    /**
     * Number of grid columns from the share_grid_col_num resource. It is set when a grid cell is
     * created, which RecyclerView always does before binding one, and it divides screenWidth
     * during binding.
     */
    private int columnCount;

    /**
     * Held by reference, not copied, so the caller's list is what the grid reads.
     */
    private ArrayList<String> shareIds;

    private OnShareClickListener listener;

    /**
     * Null means there is no featured item and position 0 is an ordinary grid cell.
     */
    private String featuredShareId;

    public ShareGridAdapter(ArrayList<String> shareIds, String featuredShareId, OnShareClickListener listener){
        this.shareIds = shareIds;
        this.featuredShareId = featuredShareId;
        this.listener = listener;
    }

    /**
     * Keeps the current featured id and redraws every item.
     */
    public void setShareIds(ArrayList<String> shareIds){
        this.shareIds = shareIds;
        notifyDataSetChanged();
    }

    public void setShareIdsAndFeatured(ArrayList<String> shareIds, String featuredShareId){
        this.shareIds = shareIds;
        this.featuredShareId = featuredShareId;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The display size is read from the WindowManager of the parent's context.
        WindowManager windowManager = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        screenWidth = size.x;

        // Inflate view based on item type
        if(viewType == ITEM_SHARE) {
            View shareView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_grid, parent, false);

            columnCount = parent.getContext().getResources().getInteger(R.integer.share_grid_col_num);
            // Square cells sized to fill the row, for example a 1080 px wide display with 3
            // columns gives 360 x 360 cells.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / columnCount, screenWidth / columnCount);
            shareView.setLayoutParams(layoutParams);

            return new ShareViewHolder(parent.getContext(), shareView);
        }else if(viewType == ITEM_FEATURED_SHARE){
            View featuredShareView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_featured_share, parent, false);

            int headerHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.featured_share_header_height);
            int footerHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.featured_share_footer_height);
            // Square image plus header and footer, for example width 1080, header 100 and footer
            // 150 give a 1080 x 1330 item.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, screenWidth + headerHeight + footerHeight);
            featuredShareView.setLayoutParams(layoutParams);

            return new FeaturedViewHolder(parent.getContext(), featuredShareView);
        }else{
            // Only the two view types returned by getItemViewType are accepted.
            throw new RuntimeException("There is no type that matches the type " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        if(v instanceof ShareViewHolder) {

            //Adjust for the offset of the featured share at 0
            if(featuredShareId != null){
                // Skips the featured item, for example position 3 reads shareIds index 2.
                position--;
            }
            final ShareViewHolder shareHolder = (ShareViewHolder) v;

            // Retrieve the share and set the data
            final String objectId = shareIds.get(position);

            // Each bind builds a new LikeButton in the emptied container; comparing the holder's
            // button with this one later tells whether the holder has been bound again.
            shareHolder.likeButtonContainer.removeAllViews();
            shareHolder.likeButton = new LikeButton(shareHolder.context, shareHolder.likeButtonContainer, null);
            shareHolder.likeButtonContainer.addView(shareHolder.likeButton);
            shareHolder.likeButton.setShareId(objectId);
            final LikeButton likeButton = shareHolder.likeButton;

            // The fetch reads the local datastore only. A share that is not pinned lands in the
            // error branch, which logs it and leaves the cell's image unset. A cell bound to
            // another share meanwhile, with its own like button, is left to that share.
            ParseObject.createWithoutData("Share", objectId)
                    .fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, com.parse.ParseException e) {
                    // If the holder was bound again before this fetch finished, its newer bind
                    // owns the cell and this result is dropped.
                    if (shareHolder.likeButton != likeButton) {
                        return;
                    }
                    if (e == null) {
                        //Get all the data
                        shareHolder.share = object;

                        //Set if the user has currently liked this share or not
                        shareHolder.likeButton.setSelected(false);
                        List<ParseUser> fromLikeUsers = object.getList("likeUsers");
                        if(fromLikeUsers != null) {
                            for (int i = 0; i < fromLikeUsers.size(); i++) {
                                // Likes are matched by object id against the current user, and the
                                // search stops at the first match; a logged-in user is required.
                                if (fromLikeUsers.get(i).getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                                    shareHolder.likeButton.setSelected(true);
                                    break;
                                }
                            }
                        }

                        ParseFile thumbnail = object.getParseFile("finalImageThumbnail");
                        if(thumbnail != null){

                            // The plain http scheme in the file URL is replaced by the https host
                            // written here, so the former host name becomes the first path
                            // segment.
                            Uri uri = Uri.parse(thumbnail.getUrl().replace("http://","https://s3.amazonaws.com/"));

                            // The thumbnail is resized to the cell size, screenWidth / columnCount
                            // on each side.
                            Picasso.with(shareHolder.thumbnail.getContext()).
                                    load(uri).placeholder(R.raw.place_holder).resize(screenWidth / columnCount, screenWidth / columnCount).into(shareHolder.thumbnail);
                        }
                        else{
                            Log.e("ShareGridAdapter", "finalImage not found");
                            Picasso.with(shareHolder.thumbnail.getContext()).
                                    load(R.raw.place_holder).resize(screenWidth / columnCount, screenWidth / columnCount).into(shareHolder.thumbnail);
                        }
                    }else {
                        Log.e("ShareGridAdapter", "Error: share not in local datastore, objectId = " + objectId, e);
                        Crashlytics.logException(e);
                    }
                }
            });
        }else if(v instanceof FeaturedViewHolder){
            // Only one featured item exists, at position 0, so its id comes from featuredShareId
            // and not from shareIds.
            final FeaturedViewHolder featuredHolder = (FeaturedViewHolder) v;

            // Retrieve the share and set the data
            final String objectId = featuredShareId;

            ParseObject.createWithoutData("Share", objectId)
                    .fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, com.parse.ParseException e) {
                    if (e == null) {
                        //Set like count
                        List<ParseUser> fromLikeUsers = object.getList("likeUsers");
                        if(fromLikeUsers != null) {
                            // The like count is the length of likeUsers, shown as "0" when the
                            // list is absent.
                            featuredHolder.likeCountText.setText(String.valueOf(fromLikeUsers.size()));
                        }
                        else{
                            featuredHolder.likeCountText.setText("0");
                        }

                        //Set raised for charity
                        ParseObject pledge = object.getParseObject("pledgeObj");
                        // The pledge is loaded synchronously from the local datastore when not yet
                        // loaded. On failure only the stack trace is printed and the charity text
                        // is left out.
                        if(!pledge.isDataAvailable()){
                            try {
                                pledge.fetchFromLocalDatastore();
                            } catch (com.parse.ParseException e1) {
                                e1.printStackTrace();
                            }
                        }

                        if(pledge.isDataAvailable()) {
                            featuredHolder.raisedForText.setText("Raised for " + pledge.getString("charityString"));
                        }

                        //Set the donation total
                        final String donationTotalString =
                                NumberFormat.getCurrencyInstance(Locale.US).format(object.getDouble("donated"));

                        featuredHolder.donationTotalText.setText(donationTotalString);

                        ParseFile image = object.getParseFile("finalImage");
                        if(image != null){

                            // Same URL rewrite as the grid cells, and the full image is resized to
                            // a screenWidth square.
                            Uri uri = Uri.parse(image.getUrl().replace("http://","https://s3.amazonaws.com/"));

                            Picasso.with(featuredHolder.image.getContext()).
                                    load(uri).placeholder(R.raw.place_holder).resize(screenWidth, screenWidth).into(featuredHolder.image);
                        }
                        else{
                            Log.e("ShareGridAdapter", "finalImage not found");
                            Picasso.with(featuredHolder.image.getContext()).
                                    load(R.raw.place_holder).resize(screenWidth, screenWidth).into(featuredHolder.image);
                        }
                    }else {
                        Log.e("ShareGridAdapter", "Error: share not in local datastore, objectId = " + featuredShareId, e);
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    }

    /**
     * True only for position 0, and only while a featured share is set.
     */
    private boolean isFeaturedPosition(int position) {
        return ((featuredShareId != null) && (position == 0));
    }

    @Override
    public int getItemCount() {
        // For example 5 share ids and a featured share give 6 items.
        if(featuredShareId == null) {
            return shareIds.size();
        }else{
            return shareIds.size() + 1;
        }
    }

    /**
     * View type ids; getItemViewType returns one of these and onCreateViewHolder branches on it.
     */
    private static final int ITEM_FEATURED_SHARE = 0;
    private static final int ITEM_SHARE = 1;

    @Override
    public int getItemViewType(int position) {
        return isFeaturedPosition(position) ? ITEM_FEATURED_SHARE : ITEM_SHARE;
    }

    class FeaturedViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView donationTotalText;
        public TextView raisedForText;
        public TextView likeCountText;

        private Context context;

        /**
         * Looks up the featured layout's views once, so binding only sets their contents.
         */
        public FeaturedViewHolder(Context context, View featuredShareView) {

            super(featuredShareView);

            image = (ImageView) featuredShareView.findViewById(R.id.final_imageview);
            donationTotalText = (TextView) featuredShareView.findViewById(R.id.donation_total_textview);
            raisedForText = (TextView) featuredShareView.findViewById(R.id.raised_for_charity_textview);
            likeCountText = (TextView) featuredShareView.findViewById(R.id.like_count_textview);

            this.context = context;

        }
    }

    /**
     * share holds the last object fetched for this cell, and likeButton is replaced on each bind
     * and marks which bind is current.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail;
        public LikeButton likeButton;
        public FrameLayout likeButtonContainer;
        public ParseObject share;

        private Context context;

        public ShareViewHolder(Context context, View shareView) {

            super(shareView);

            thumbnail = (ImageView) shareView.findViewById(R.id.shareThumbnail);
            likeButtonContainer = (FrameLayout) shareView.findViewById(R.id.like_button_container);
            // Below KitKat the item view is drawn in a software layer.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                shareView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            this.context = context;

            shareView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v){
            // The featured offset is removed only for the analytics lookup; for example, a tap at
            // position 3 with a featured share logs shareIds index 2, while the listener still
            // gets 3.
            int position = getAdapterPosition();

            int adapterPosition = position;

            //Adjust for the offset of the featured share at 0
            if(featuredShareId != null){
                adapterPosition--;
            }

            Answers.getInstance().logCustom(new CustomEvent("browsedExplore")
                    .putCustomAttribute("shareId", shareIds.get(adapterPosition))
                    .putCustomAttribute("userId", ParseUser.getCurrentUser().getObjectId())
                    .putCustomAttribute("username", ParseUser.getCurrentUser().getUsername()));

            listener.onItemClick(position);
        }
    }
}
