/*
 * Shows a vertical list of shares given by object id, filling each row from the Parse local
 * datastore in the background: the poster's name, the likes, the pledge's donation totals, the
 * caption and the final image. Binding a row also warms the image cache for nearby rows. Each
 * row's menu lets a logged-in user report any share or delete their own; either choice marks the
 * local copy and calls a cloud function. The last adapter constructed is kept in a static field so
 * refreshShares can rebind it from anywhere. Taps on a row's photo button go to the
 * ShareSelectedListener given at construction.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BrowseShareListAdapter extends RecyclerView.Adapter<BrowseShareListAdapter.ShareViewHolder> {
    /**
     * The list is held as given. getItemCount and prefetchShares read its current size.
     */
    private ArrayList<String> shareIds;
    private Context context;
    private ShareSelectedListener listener;

    /**
     * The adapter of the share list on screen, which refreshShares binds again.
     */
    private static BrowseShareListAdapter current;

    public BrowseShareListAdapter(ArrayList<String> shareIds, Context context, ShareSelectedListener listener) {
        this.shareIds = shareIds;
        this.context = context;
        this.listener = listener;
        // Each construction replaces the static reference, so refreshShares only reaches the
        // newest adapter. An adapter whose screen is gone stays referenced until another one is
        // made.
        current = this;
    }

    /**
     * Binds the rows again from the local datastore, so a like, report or delete made meanwhile
     * shows.
     */
    public static void refreshShares() {
        // Does nothing until an adapter has been constructed.
        if (current != null) {
            current.notifyDataSetChanged();
        }
    }

    @Override
    public ShareViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_browse_share_list, viewGroup, false);
        ShareViewHolder holder = new ShareViewHolder(context, v);

        // Every new row's image is made square, with both sides equal to the display's width in
        // pixels. On a display 1080 pixels wide it is 1080 by 1080.
        WindowManager wm = (WindowManager) viewGroup.getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        holder.finalImage.getLayoutParams().height = size.x;
        holder.finalImage.getLayoutParams().width = size.x;

        return holder;
    }

    @Override
    public void onBindViewHolder(final ShareViewHolder holder, final int position) {
        final String shareId = shareIds.get(position);
        // A new LikeButton is made on every bind. The identity check in the callback below
        // compares against this object to tell whether this bind is still the latest one for the
        // holder.
        holder.likeButtonContainer.removeAllViews();
        holder.likeButton = new LikeButton(holder.context, holder.likeButtonContainer, null);
        holder.likeButtonContainer.addView(holder.likeButton);
        final LikeButton likeButton = holder.likeButton;

        // Data comes only from the local datastore; the callback fills the holder after
        // onBindViewHolder has already returned, unless the row has been bound to another share
        // meanwhile, with its own like button.
        ParseObject.createWithoutData("Share", shareId).fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject share, ParseException e) {
                if (holder.likeButton != likeButton) {
                    return;
                }
                // The share id is set on the like button even when the fetch failed.
                holder.likeButton.setShareId(shareId);

                if (e == null) {
                    // share is set only after a successful fetch. showMenu, the like count tap and
                    // the menu all read it.
                    holder.share = share;
                    String username = "@" + share.getString("fromUserUsername");
                    holder.usernameText.setText(username);

                    holder.usernameText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ProfileActivity.class);
                            // The poster's user object id is read from the fromUser pointer when
                            // the name is tapped, not when the row is bound.
                            intent.putExtra("userId", share.getParseUser("fromUser").getObjectId());
                            context.startActivity(intent);
                        }
                    });

                    //set menu button
                    holder.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.showMenu();
                        }
                    });

                    //set like button
                    holder.likeButton.setSelected(false);
                    // The button was reset to unselected above because holders are reused. It is
                    // marked selected only when one of likeUsers, each cast to ParseUser, has the
                    // current user's object id; the loop stops at the first match. A missing list
                    // leaves it unselected.
                    List likeUsers = share.getList("likeUsers");
                    if (likeUsers != null) {
                        for (int i = 0; i < likeUsers.size(); i++) {
                            if (((ParseUser) likeUsers.get(i)).getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                                holder.likeButton.setSelected(true);
                                // liked
                                break;
                            }
                        }
                    }

                    // Only the poster sees the like count in the accent color and can tap it to
                    // open the likers; for everyone else it is greyed and disabled. The check
                    // compares usernames, not object ids.
                    if (holder.share.getString("fromUserUsername").equals(ParseUser.getCurrentUser().getUsername())) {
                        holder.likeCountText.setTextColor(context.getResources().getColor(R.color.colorAccent));
                        holder.likeCountText.setEnabled(true);
                    } else {
                        holder.likeCountText.setTextColor(context.getResources().getColor(R.color.light_text_color0));
                        holder.likeCountText.setEnabled(false);
                    }

                    holder.likeCountText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, LikesActivity.class);
                            intent.putExtra("shareId", holder.share.getObjectId());
                            context.startActivity(intent);
                        }
                    });

                    // A list of one gives "1 like", and three users give "3 likes". An empty list
                    // gives "0 likes" through the else branch, and so does a missing list.
                    if (likeUsers != null) {
                        if (likeUsers.size() == 1) {
                            holder.likeCountText.setText("1 like");
                        } else {
                            String likesText = String.valueOf(likeUsers.size()) + " likes";
                            holder.likeCountText.setText(likesText);
                        }
                    } else {
                        holder.likeCountText.setText("0 likes");
                    }

                    holder.shareTextView.setText(share.getString("shareText"));
                    // The pledge is a pointer. If its fields are not loaded it is fetched
                    // synchronously from the local datastore; on a failure, which is printed, the
                    // rest of the row is left unset.
                    final ParseObject pledge = share.getParseObject("pledgeObj");
                    if (!pledge.isDataAvailable()) {
                        try {
                            pledge.fetchFromLocalDatastore();
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                            return;
                        }
                    }

                    // Amounts use the US currency format whatever the device locale, so 1234.5
                    // becomes "$1,234.50".
                    NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);

                    // The same formatted total appears in donationTotalText and again in the
                    // explanation text below.
                    String totalDonationAmount = formatter.format(pledge.getDouble("donationTotal"));
                    holder.donationTotalText.setText(totalDonationAmount);

                    // pledge.get returns an Object that string concatenation prints as is, so a
                    // missing field shows as "Raised for null".
                    String raisedText = "Raised for " + pledge.get("charityString");
                    holder.charityText.setText(raisedText);

                    holder.charityText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("url", pledge.getString("learnMoreURL"));
                            context.startActivity(intent);
                        }
                    });

                    // donated is read from the share itself and formatted the same way as the
                    // pledge total.
                    String donationAmount = formatter.format(share.getDouble("donated"));
                    String explanationText =
                            "@" + share.getString("fromUserUsername") + "'s photo caused "
                                    + pledge.getString("donorString") + " to donate " + donationAmount + " to "
                                    + pledge.getString("charityString") + ", adding to a total of "
                                    + totalDonationAmount + ". Your photos can make a difference too!";

                    holder.explanationText.setText(explanationText);

                    ParseFile photoFile = share.getParseFile("finalImage");
                    if (photoFile != null) {
                        Uri imageUri = Uri.parse(photoFile.getUrl().replace("http://", "https://s3.amazonaws.com/"));
                        // load finalImage
                        Picasso.with(holder.finalImage.getContext()).load(imageUri).priority(Picasso.Priority.HIGH).into(holder.finalImage);

                    } else {
                        // Without a final image, a bundled placeholder is shown, fitted and
                        // center-cropped to the square view.
                        Log.e("BrowseShareListAdapter", "finalImage not found");
                        Crashlytics.logException(e);
                        Picasso.with(holder.finalImage.getContext()).load(R.raw.place_holder).fit().centerCrop().into(holder.finalImage);
                    }

                    holder.takePhotoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The photo button passes the pledge's object id, not the share's, to
                            // the listener.
                            listener.onPledgeSelected(pledge.getObjectId());
                        }
                    });
                    // Prefetching starts only after a row has bound fully, that is once both the
                    // share and its pledge have loaded.
                    prefetchShares(position);

                } else {
                    // On a failed fetch the row keeps whatever texts and image the holder showed
                    // before; only the like button is new.
                    Log.e("BrowseShareListAdapter", "Error: share not in local datastore, objectId = " + shareId, e);
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Fetches into Picasso's cache, at low priority, the final images of up to five rows before
     * position and four after it, skipping position itself. start is clamped at 0, and end, which
     * is exclusive, at the list size. Position 2 of 20 covers rows 0, 1 and 3 to 6; position 18 of
     * 20 covers 13 to 17 and 19. Rows missing from the local datastore or without an image are
     * skipped quietly.
     */
    private void prefetchShares(int position) {
        int start = position - 5 > 0 ? position - 5 : 0;
        int end = position + 5 < shareIds.size() ? position + 5 : shareIds.size();
        for (int i = start; i < end; i++) {
            if (i != position) {
                String shareId = shareIds.get(i);
                ParseObject.createWithoutData("Share", shareId).fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
                    public void done(ParseObject share, ParseException e) {
                        if (e != null || share == null) {
                            return;
                        }
                        ParseFile photoFile = share.getParseFile("finalImage");
                        if (photoFile != null) {
                            Uri imageUri = Uri.parse(photoFile.getUrl().replace("http://", "https://s3.amazonaws.com/"));
                            // prefetch finalImage
                            Picasso.with(context).load(imageUri).priority(Picasso.Priority.LOW).fetch();
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return shareIds.size();
    }

    /**
     * Called with a pledge object id when a row's photo button is tapped.
     */
    public interface ShareSelectedListener {
        void onPledgeSelected(String pledgeId);
    }

    /**
     * Holds one row's views plus the share last loaded into it. The dialogs it opens use the
     * context passed in by the adapter.
     */
    public static class ShareViewHolder extends RecyclerView.ViewHolder {
        ImageView finalImage;
        TextView usernameText;
        TextView likeCountText;
        TextView donationTotalText;
        TextView charityText;
        TextView shareTextView;
        TextView explanationText;
        ImageButton menuButton;
        Button takePhotoButton;
        public LikeButton likeButton;
        public FrameLayout likeButtonContainer;

        /**
         * null until the first successful bind. A later failed bind leaves the previous share in
         * place.
         */
        ParseObject share;
        private Context context;

        public ShareViewHolder(Context context, View v) {
            super(v);
            usernameText = (TextView) v.findViewById(R.id.username_textview);
            menuButton = (ImageButton) v.findViewById(R.id.menu_button);
            finalImage = (ImageView) v.findViewById(R.id.final_imageview);
            donationTotalText = (TextView) v.findViewById(R.id.donation_total_textview);
            charityText = (TextView) v.findViewById(R.id.raised_for_charity_textview);
            shareTextView = (TextView) v.findViewById(R.id.sharetext_textview);
            explanationText = (TextView) v.findViewById(R.id.explanationtext_textview);
            takePhotoButton = (Button) v.findViewById(R.id.take_photo_button);
            likeButtonContainer = (FrameLayout) v.findViewById(R.id.like_button_container);
            likeCountText = (TextView) v.findViewById(R.id.item_browse_share_like_count_textview);

            // Below KitKat the whole row is drawn with a software layer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            this.context = context;
        }

        public void showMenu() {
            // The menu needs the share's data and a user who is not anonymous. Otherwise only a
            // log-in prompt is shown, and its Ok button just closes it.
            if (share.isDataAvailable() && !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                String[] items;

                // Only the poster, matched by username, gets Delete as a second item. Index 0 is
                // always Report, and index 1 occurs only in the poster's menu.
                if (share.getString("fromUserUsername").equals(ParseUser.getCurrentUser().getUsername())) {
                    items = new String[]{"Report", "Delete"};
                } else {
                    items = new String[]{"Report"};
                }

                new AlertDialog.Builder(context)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // handle click actions
                                if (which == 0) {
                                    confirmReport();
                                } else if (which == 1) {
                                    confirmDelete();
                                }

                            }
                        })
                        .show();
            } else { // alert to log in when the share isn't loaded or the user is anonymous
                new AlertDialog.Builder(context)
                        .setTitle("Log In")
                        .setMessage("Please log in to report/delete a photo.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }

        /**
         * After confirmation two steps start at once, and neither waits for the other. The local
         * copy is marked hidden and reported and then pinned, and the reportShare cloud function
         * is called with the share's object id. The local flags stay set even when the cloud call
         * fails; in that case a dialog is shown instead of the toast.
         */
        public void confirmReport() {
            // prompt before reporting
            new AlertDialog.Builder(context)
                    .setTitle("Report")
                    .setMessage("Report this photo and user for inappropriate content?")
                    .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // set flag to true in local storage
                            if (share != null) {
                                // The changes go to a fresh local fetch of the same id, not to the
                                // holder's own object. The callback parameter shadows the field,
                                // hence ShareViewHolder.this.share in the log line.
                                ParseObject.createWithoutData("Share", share.getObjectId()).fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
                                    public void done(ParseObject share, ParseException e) {
                                        if (e == null) {
                                            share.put("hidden", true);
                                            share.put("reported", true);
                                            share.pinInBackground();
                                        } else {
                                            Crashlytics.logException(e);
                                            Log.e("BrowseShareListAdapter", "Error: share not in local datastore, objectId = " + ShareViewHolder.this.share.getObjectId(), e);
                                        }
                                    }
                                });

                                //report to cloud code function
                                Map<String, Object> shareParams = new HashMap<String, Object>();
                                // The cloud function receives only the share's object id. The
                                // returned object is passed on but only the error is checked.
                                shareParams.put("shareId", share.getObjectId());
                                ParseCloud.callFunctionInBackground("reportShare", shareParams, new FunctionCallback<ParseObject>() {
                                    public void done(ParseObject shareObj, ParseException e) {
                                        handleResponse(shareObj, e);
                                    }

                                    public void handleResponse(ParseObject shareObj, ParseException e) {
                                        if (e != null) {
                                            Crashlytics.logException(e);
                                            new AlertDialog.Builder(context)
                                                    .setTitle("Whoops!")
                                                    .setMessage("Sorry, we're having trouble phoning home. Please try again later")
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Do nothing
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .show();

                                        } else {
                                            Toast.makeText(context, context.getResources().getString(R.string.photo_reported), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        /**
         * Follows the same flow as confirmReport, except that the local copy is marked hidden and
         * deleted and the deleteShare cloud function is called. Only the poster's menu reaches it.
         */
        public void confirmDelete() {
            // prompt before deleting
            new AlertDialog.Builder(context)
                    .setTitle("Remove")
                    .setMessage("Remove this photo?")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // set flag to true in local storage
                            if (share != null) {
                                ParseObject.createWithoutData("Share", share.getObjectId()).fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
                                    public void done(ParseObject share, ParseException e) {
                                        if (e == null) {
                                            share.put("hidden", true);
                                            share.put("deleted", true);
                                            share.pinInBackground();
                                        } else {
                                            Crashlytics.logException(e);
                                            Log.e("BrowseShareListAdapter", "Error: share not in local datastore, objectId = " + ShareViewHolder.this.share.getObjectId(), e);
                                        }
                                    }
                                });

                                //delete through cloud code function
                                Map<String, Object> shareParams = new HashMap<String, Object>();
                                shareParams.put("shareId", share.getObjectId());
                                // A failure shows the same dialog as a failed report, and success
                                // shows the photo_deleted toast. The local flags are pinned
                                // whatever the outcome.
                                ParseCloud.callFunctionInBackground("deleteShare", shareParams, new FunctionCallback<ParseObject>() {
                                    public void done(ParseObject shareObj, ParseException e) {
                                        handleResponse(shareObj, e);
                                    }

                                    public void handleResponse(ParseObject shareObj, ParseException e) {
                                        if (e != null) {
                                            Crashlytics.logException(e);
                                            new AlertDialog.Builder(context)
                                                    .setTitle("Whoops!")
                                                    .setMessage("Sorry, we're having trouble phoning home. Please try again later")
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Do nothing
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .show();

                                        } else {
                                            Toast.makeText(context, context.getResources().getString(R.string.photo_deleted), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
}
