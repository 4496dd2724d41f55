/*
 * Like button for one share, animated with two Rebound springs. The constructor sets up the white
 * outline heart and adds a hidden coin image to the given container. One ScaleSpringListener,
 * registered only while the view is attached to a window, turns likeSpring into the button's scale
 * and coinSpring into the coin's upward offset. A completed press by a non-anonymous user selects
 * the button, which swaps in the red filled heart, plays the coin animation and sound, and records
 * the like in three places: the local datastore, analytics and a cloud function. It then disables
 * the button. Touches on a selected button are consumed but ignored.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringConfigRegistry;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;

public class LikeButton extends ImageButton {

    private String logTag = "LikeButton";

    /**
     * Both springs are created from this one system, so they share its animation loop.
     */
    private final BaseSpringSystem springSystem =
            SpringSystem.create();

    /**
     * 0 is at rest at full size; 1 is pressed, which the listener maps to 85% scale.
     */
    private final Spring likeSpring;

    /**
     * 0 leaves the coin at its base position; 1 raises it by 125 pixels.
     */
    private final Spring coinSpring;

    /**
     * A single listener serves both springs and tells them apart by identity.
     */
    private final ScaleSpringListener springListener =
                new ScaleSpringListener();

    /**
     * Lives in the container passed to the constructor rather than in this button, and stays at
     * alpha 0 except while playCoinAnimation runs.
     */
    private final ImageView coinImage;

    /**
     * Set to this as the constructor's last step; the touch listener, setSelected and the spring
     * listener all act on the button through it.
     */
    private LikeButton likeButton;

    /**
     * The objectId of the Share being liked; while it is null, recordLike does nothing.
     */
    private String shareId;

    public LikeButton(Context context, ViewGroup container, String shareId) {
        super(context);

        this.shareId = shareId;

        likeSpring = springSystem.createSpring();
        SpringConfig dampConfig = SpringConfig.fromBouncinessAndSpeed(13, 10);
        likeSpring.setSpringConfig(dampConfig);
        SpringConfigRegistry.getInstance().addSpringConfig(dampConfig, "LikeButton animation spring");

        coinSpring = springSystem.createSpring();
        coinSpring.setSpringConfig(SpringConfig.fromBouncinessAndSpeed(13, 10));
        SpringConfigRegistry.getInstance().addSpringConfig(dampConfig, "Coin animation spring");

        // The initial unselected look is the outline heart tinted white with SRC_ATOP, which
        // recolours the drawable's pixels but keeps its alpha. The padding is 8 raw pixels.
        Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ios_heart_outline);
        ColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.md_white_1000), PorterDuff.Mode.SRC_ATOP);
        d.setColorFilter(filter);
        setImageDrawable(d);
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ScaleType.FIT_CENTER);
        setPadding(8, 8, 8, 8);

        coinImage = new ImageView(context);
        coinImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_coin_48pt));
        coinImage.setScaleType(ScaleType.CENTER_INSIDE);
        coinImage.setAlpha(0f);
        container.addView(coinImage);

        // The listener only acts while the button is unselected, and it always returns true, so
        // the event is consumed either way.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!likeButton.isSelected()) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Pressing drives the button toward 85% scale. The coin spring is
                            // snapped to 0 and set at rest, so the coin starts from its base
                            // position.
                            likeSpring.setEndValue(1);
                            coinSpring.setCurrentValue(0, true);
                            break;
                        case MotionEvent.ACTION_UP:
                            // An anonymous user gets a dialog and no like. The break leaves the
                            // button unselected.
                            if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                                new AlertDialog.Builder(getContext())
                                        .setTitle("Login")
                                        .setMessage("Please sign up or log in to like photos.")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                // The press shrank the heart; it springs back.
                                likeSpring.setEndValue(0);
                                break;
                            }
                            // Because this runs inside the unselected branch, it selects the
                            // button, and setSelected swaps in the red heart.
                            likeButton.setSelected(!likeButton.isSelected());
                            if (likeButton.isSelected()) {
                                likeSpring.setEndValue(0);
                                // This must come after setSelected, because setSelected resets the
                                // coin's alpha to 0, which would otherwise hide it.
                                playCoinAnimation();
                                recordLike();
                                likeButton.setEnabled(false);
                            } else {
                                likeSpring.setCurrentValue(0, true);
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled gesture returns the button to full size without liking.
                            likeSpring.setEndValue(0);
                            break;
                    }
                }
                return true;
            }
        });

        likeButton = this;

    }

    /**
     * Starts three independent background effects, and none of them waits for the others: the user
     * is added to the locally stored share, an analytics event is logged, and the likeShare cloud
     * function is called. Failures are only logged, so the button stays selected.
     */
    private void recordLike() {
        if (shareId != null) {

            // createWithoutData builds an object that holds only the objectId. The fetch then
            // fills it from the local datastore, so the share must already have been pinned there,
            // otherwise the error branch runs.
            ParseObject photo = ParseObject.createWithoutData("Share", shareId);
            photo.fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject photo, ParseException e) {
                    if (e == null) {
                        // addUnique leaves likeUsers unchanged if the user is already in it, and
                        // pinInBackground stores the change only in the local datastore.
                        photo.addUnique("likeUsers", ParseUser.getCurrentUser());
                        photo.pinInBackground();
                    } else {
                        Crashlytics.logException(e);
                        Log.e(logTag, "Error: share not in local datastore, objectId = " + shareId, e);
                    }
                }
            });

            Answers.getInstance().logCustom(new CustomEvent("likedPhoto")
                            .putCustomAttribute("fromUserId", ParseUser.getCurrentUser().getObjectId())
                            .putCustomAttribute("fromUsername", ParseUser.getCurrentUser().getUsername())
                            .putCustomAttribute("shareId", shareId)
            );

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("shareId", shareId);
            // The returned share object is ignored; only errors are reported.
            ParseCloud.callFunctionInBackground("likeShare", params, new FunctionCallback<ParseObject>() {
                @Override
                public void done(ParseObject shareObject, ParseException exception) {
                    if (exception != null) {
                        Crashlytics.logException(exception);
                    }
                }
            });
        }
    }

    /**
     * Also hides the coin, so any call made after playCoinAnimation would hide the coin
     * mid-flight.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        coinImage.setAlpha(0f);
        if (selected) {
            // Selected shows the filled heart in heart_red; unselected shows the outline heart in
            // white, as the constructor does.
            Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ios_heart);
            ColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.heart_red), PorterDuff.Mode.SRC_ATOP);
            d.setColorFilter(filter);
            likeButton.setImageDrawable(d);
        } else {
            Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ios_heart_outline);
            ColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.md_white_1000), PorterDuff.Mode.SRC_ATOP);
            d.setColorFilter(filter);
            likeButton.setImageDrawable(d);
        }
    }

    /**
     * Raising coinSpring to 1 moves the coin up through the listener, while the coin_fade
     * animation runs on the same view.
     */
    private void playCoinAnimation() {
        coinSpring.setEndValue(1);
        coinImage.setAlpha(1f);
        Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.coin_fade);
        coinImage.startAnimation(a);
        // A new player is created for each like, using the application context rather than the
        // view's, and released once the sound has played.
        MediaPlayer player = MediaPlayer.create(getContext().getApplicationContext(), R.raw.coin);
        // Releasing the player on completion frees it, because each like creates a new one.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        player.start();
    }

    @Override
    protected void onAttachedToWindow() {
        // Listeners are attached only while the view is in a window, so spring updates never touch
        // a detached view. The coin is hidden on both attach and detach.
        super.onAttachedToWindow();
        coinImage.setAlpha(0f);
        likeSpring.addListener(springListener);
        coinSpring.addListener(springListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        coinImage.setAlpha(0f);
        likeSpring.removeListener(springListener);
        coinSpring.removeListener(springListener);
    }

    /**
     * Only changes which share later likes are recorded against; the selected state is left as it
     * is.
     */
    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    /**
     * Spring listener that scales the button and moves the coin image
     */
    private class ScaleSpringListener extends SimpleSpringListener {

        /**
         * Runs on every update of either spring.
         */
        @Override
        public void onSpringUpdate(Spring spring) {
            if (spring == likeSpring) {
                // use the current value of the spring to calculate the mapped scale should be applied
                // based on the range [0,1]
                float scale = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 1, 0.85);
                // The mapping is linear, so 0 gives a scale of 1, 1 gives 0.85, and 0.5 gives
                // 0.925. A bouncing spring that passes 1 gives a scale below 0.85.
                likeButton.setScaleX(scale);
                likeButton.setScaleY(scale);
            } else if (spring == coinSpring) {
                // A current value of 0.4 gives a move of 50. setY(-50) puts the coin's top 50
                // pixels above the container's top edge.
                float move = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 0, 125);
                coinImage.setY(-move);
            }
        }
    }
}
