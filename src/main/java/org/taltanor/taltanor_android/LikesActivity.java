/*
 * Shows a shuffled grid of shares posted by users who liked a given share. onCreate installs a
 * ShareGridFragment and, when the intent carries extras, reads shareId and starts fetchLikes. The
 * fetch calls the cloud function "getLikersShares", clears the pin label, pins the returned object
 * and collects the visible share ids of each loaded liker. It then shuffles them and hands them to
 * the fragment. The shareIds list is shared across fetching, onRefresh (which clears it) and
 * onShareClicked, which passes it to BrowseSharesActivity.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * @file LikesActivity.java
 * @brief Displays shares of the users who liked a specified share
 *
 */
public class LikesActivity extends BaseActivity implements ShareGridFragment.ShareGridListener {
    private ParseObject likedShare;
    private String shareId;
    /**
     * Filled only by appending in the pin callback, so it must be cleared before any refetch or
     * ids accumulate twice.
     */
    private ArrayList<String> shareIds = new ArrayList<>();
    private Context context;
    private ShareGridFragment likesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_likes);
        setTitleImage(getResources().getDrawable(R.drawable.title_photo));

        setProgressVisibility(View.VISIBLE);

        // shareId has not been read yet here, so the fragment starts with a null featured id and
        // an empty list; the real values arrive through setShareIdsAndFeatured.
        likesFragment = ShareGridFragment.newInstance(shareIds, shareId);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, likesFragment).commit();

        Bundle intentExtras = getIntent().getExtras();
        if(intentExtras != null) {
            // A missing key yields null, and fetchLikes still runs with that null in its
            // parameters.
            shareId = intentExtras.getString("shareId");
            fetchLikes(savedInstanceState);
        }
    }

    /**
     * Asynchronous: all results and errors arrive on Parse callbacks, and nothing is returned to
     * the caller.
     */
    private void fetchLikes(final Bundle savedInstanceState) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("shareId", shareId);
        ParseCloud.callFunctionInBackground("getLikersShares", params, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject shareObject, ParseException e) {
                handleLikesResult(shareObject, e);
            }

            // Three chained steps (cloud call, unpin, pin) each continue only when their exception
            // is null; any failure logs, reports to Crashlytics and shows the same dialog.
            public void handleLikesResult(final ParseObject shareObject, final ParseException e) {
                if (e == null) {
                    //replace the locally pinned copy with the fresh result
                    ParseObject.unpinAllInBackground(getString(R.string.pin_like_shares), new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // Pins under the same label that was just unpinned, so the local
                                // store holds only this latest result.
                                shareObject.pinInBackground(getString(R.string.pin_like_shares), new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            likedShare = shareObject;
                                            // Unchecked cast of "likeUsers"; when it is absent
                                            // nothing is collected and the grid gets an empty
                                            // list.
                                            ArrayList<ParseUser> likeUsers = (ArrayList<ParseUser>) likedShare.get("likeUsers");
                                            if(likeUsers != null) {
                                                for(ParseUser user : likeUsers) {
                                                    // Likers whose data was not loaded with the cloud
                                                    // result are skipped, so their shares never appear.
                                                    if(user.isDataAvailable()) {
                                                        ArrayList<ParseObject> userShares = (ArrayList<ParseObject>) user.get("shares");
                                                        if(userShares != null) {
                                                            for(ParseObject share : userShares) {
                                                                // getBoolean returns false for a missing key, so
                                                                // shares without a "hidden" field are shown.
                                                                if(!share.getBoolean("hidden")) {
                                                                    // No de-duplication is done: a share id listed under
                                                                    // two likers is added twice.
                                                                    shareIds.add(share.getObjectId());
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            long seed = System.nanoTime();
                                            // Seeding from nanoTime gives a different order on
                                            // each load or refresh.
                                            Collections.shuffle(shareIds, new Random(seed));

                                            // The liked share's own id is passed as the featured
                                            // item alongside the collected ids.
                                            likesFragment.setShareIdsAndFeatured(shareIds, shareId);

                                            setProgressVisibility(View.INVISIBLE);
                                        } else {
                                            // The dialog's Ok handler is empty, so it only
                                            // dismisses the dialog.
                                            Log.e("LikesActivity", "getShareData() failure: " + e);
                                            Crashlytics.logException(e);
                                            new AlertDialog.Builder(context)
                                                    .setTitle("Whoops!")
                                                    .setMessage("Sorry, we're having trouble phoning home. Please try again later")
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                        }
                                                    }).show();
                                        }
                                    }
                                });
                            } else {
                                Log.e("LikesActivity", "getShareData() failure: " + e);
                                Crashlytics.logException(e);
                                new AlertDialog.Builder(context)
                                        .setTitle("Whoops!")
                                        .setMessage("Sorry, we're having trouble phoning home. Please try again later")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        }).show();
                            }
                        }
                    });
                } else {
                    Log.e("LikesActivity", "getShareData() failure: " + e);
                    Crashlytics.logException(e);
                    new AlertDialog.Builder(context)
                            .setTitle("Whoops!")
                            .setMessage("Sorry, we're having trouble phoning home. Please try again later")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Stops the fragment's pull-to-refresh spinner and shows the activity's progress indicator
        // for the reload instead.
        likesFragment.setRefreshing(false);
        setProgressVisibility(View.VISIBLE);
        // Clearing first is required because the fetch appends to this list rather than replacing
        // it.
        shareIds.clear();
        fetchLikes(null);
    }

    @Override
    public void onShareClicked(int position) {
        Intent browseIntent = new Intent(getApplicationContext(), BrowseSharesActivity.class);
        browseIntent.putStringArrayListExtra("shareObjectIds", shareIds);
        // The grid position is shifted down by one to form the scroll index; for example, tapping
        // position 3 opens the browse list at index 2.
        browseIntent.putExtra("scrollPosition", position-1);
        startActivity(browseIntent);
    }
}
