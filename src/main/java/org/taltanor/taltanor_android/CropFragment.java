/*
 * Lets the user frame a photo under one of a pledge's overlays and passes both images on to the
 * photo editor. Creation reads the pledge from the Parse local datastore and the photo's EXIF
 * orientation. The view then loads the photo into a CropView through Picasso, while the pledge's
 * overlays are fetched and rasterised on a background thread into a shared list. A loading
 * indicator owned by the host activity is hidden only once both the photo and the overlays are
 * ready. The arrow buttons cycle the overlay, the rotate buttons reload the photo at a new angle,
 * and the crop button posts the cropped photo and its matching overlay before starting
 * EditPhotoActivity.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.lyft.android.scissors.CropView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import it.sephiroth.android.library.exif2.ExifInterface;
import it.sephiroth.android.library.exif2.ExifTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Use the {@link CropFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CropFragment extends Fragment {

    private final static String TAG = "CropFragment";

    /**
     * overlayIndex is an index into overlays. The rotate buttons move rotation in 90-degree steps
     * modulo 360. overlays is filled on a background thread and read on the main thread.
     */
    private int overlayIndex = 0;
    /**
     * Degrees handed to Picasso's rotate. It is set from EXIF in onCreate, stays 0 if EXIF cannot
     * be read, and is changed by the rotate buttons.
     */
    private int rotation = 0;
    /**
     * Width of the display in pixels, used for both target dimensions of the ScaleTransformation.
     * Zero means it has not been read yet.
     */
    private int screenWidth = 0;
    private ImageButton leftButton;
    private ImageButton rightButton;

    private ImageButton rotateLeftButton;
    private ImageButton rotateRightButton;
    private Button cropButton;
    private ImageView overlayImageView;
    private CropView cropView;

    /**
     * overlayReady and baseImageLoaded are the two conditions hideLoadingIfReady waits for.
     * preloadDone makes preloadRotations run only after the first successful load.
     */
    private boolean overlayReady = false;
    private boolean preloadDone = false;
    private boolean baseImageLoaded = false;

    /**
     * Order follows the pledge's overlay list, minus any overlay whose fetch or construction threw
     * in addOverlay.
     */
    private List<VectorOverlay> overlays = new CopyOnWriteArrayList<>();
    /**
     * Null until the local-datastore fetch in onCreate succeeds.
     */
    private ParseObject pledge;
    private Uri imageUri;

    /**
     * Holds the overlay-loading subscriber so that onDestroy can cancel it.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    /**
     * The host activity, cast in onAttach.
     */
    private LoadingListener loadingListener;

    public CropFragment() {
    }

    /**
     * The keys "pledgeId" and "userImageUri" must match the ones read back in onCreate.
     */
    public static CropFragment newInstance(String pledgeId, Uri imageUri) {
        CropFragment fragment = new CropFragment();
        Bundle args = new Bundle();
        args.putString("pledgeId", pledgeId);
        args.putParcelable("userImageUri", imageUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get pledge from localstore
        String objectId = getArguments().getString("pledgeId");
        // The fetch runs in the background, and the callback sets pledge and starts loading the
        // overlays only on success.
        ParseObject.createWithoutData("Pledge", objectId).fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject p, ParseException e) {
                if (e == null) {
                    pledge = p;
                    // The overlays field is cast to a list of Parse objects. If the field is
                    // absent, loadOverlays is not called and the list stays empty.
                    ArrayList<ParseObject> overlayParseObjects = (ArrayList<ParseObject>) pledge.get("overlays");
                    if (overlayParseObjects != null) {
                        loadOverlays(overlayParseObjects);
                    }
                }
                else {
                    Log.e(TAG, "Error: pledge not in local datastore, objectId = " + objectId, e);
                }
            }
        });

        // get image uri from arguments
        imageUri = getArguments().getParcelable("userImageUri");

        // get rotation value
        try {
            if (imageUri != null) {
                // use the ExifInterface to get bitmap orientation
                ExifInterface exif = new ExifInterface();
                // The EXIF data is read from a file path that AppUtils resolves from the content
                // URI.
                exif.readExif(AppUtils.getPathFromUri(getContext(), imageUri), ExifInterface.Options.OPTION_ALL);
                ExifTag orientationTag = exif.getTag(ExifInterface.TAG_ORIENTATION);
                // A missing orientation tag, or one that has no integer value, becomes -1 before
                // it is converted.
                int exifOrientation = orientationTag == null ? -1 : orientationTag.getValueAsInt(-1);

                // convert the exif orientation to degrees of rotation
                rotation = AppUtils.exifToDegrees(exifOrientation);
            }
        } catch (IOException e) {
            // On a read failure, rotation keeps its default of 0.
            Log.e(TAG, "onCreate: ", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribes the overlay subscriber so that onCompleted cannot call showOverlay against
        // views after destruction.
        subscriptions.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop, container, false);

        overlayImageView = (ImageView) view.findViewById(R.id.overlay_image);

        // setup crop view
        cropView = (CropView) view.findViewById(R.id.fragment_crop_cropview);
        cropButton = (Button) view.findViewById(R.id.cropButton);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is cropped before the pledge and an overlay are in.
                if (overlays.isEmpty()) {
                    return;
                }
                // Cropping and rendering run on an AsyncExecutor background thread, and the
                // activity is started below without waiting for them. Because the event is sticky,
                // EventBus keeps it and delivers it to EditPhotoActivity even if that activity
                // registers after the post.
                AsyncExecutor.create().execute(new AsyncExecutor.RunnableEx() {
                    @Override
                    public void run() {
                        Bitmap baseImage = cropView.crop();
                        // The overlay is rendered at the cropped bitmap's width and height, not
                        // taken from the preview bitmap.
                        Bitmap overlay = renderOverlay(overlayIndex,
                                baseImage.getWidth(), baseImage.getHeight());
                        EventBus.getDefault().postSticky(new Events.BitmapPairEvent(baseImage, overlay));
                    }
                });

                Intent editPhotoIntent = new Intent(getActivity(), EditPhotoActivity.class);
                // pledge is non-null here, because overlays is only filled by loadOverlays, which
                // runs after pledge is set.
                editPhotoIntent.putExtra("pledgeId", pledge.getObjectId());
                startActivity(editPhotoIntent);
            }
        });

        // Read before loadBaseImage, since it sizes the transformation.
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        loadBaseImage();

        leftButton = (ImageButton) view.findViewById(R.id.leftButton);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
            // The arrows do nothing until an overlay is in.
            if (overlays.isEmpty()) {
                return;
            }
            // Adding size before subtracting keeps the operand non-negative, because Java's % can
            // return negatives. For example, with 3 overlays, index 0 becomes (0 + 3 - 1) % 3 = 2,
            // which wraps to the last overlay.
            overlayIndex = (overlayIndex + overlays.size() - 1) % overlays.size();
            overlayImageView.setImageBitmap(getOverlayBitmap(overlayIndex));
        }});

        rightButton = (ImageButton) view.findViewById(R.id.rightButton);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
            if (overlays.isEmpty()) {
                return;
            }
            // This wraps forward. For example, with 3 overlays, index 2 becomes (2 + 3 + 1) % 3 =
            // 0.
            overlayIndex = (overlayIndex + overlays.size() + 1) % overlays.size();
            overlayImageView.setImageBitmap(getOverlayBitmap(overlayIndex));
        }});


        rotateLeftButton = (ImageButton) view.findViewById(R.id.fragment_crop_rotate_left_button);
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding 270 turns the photo 90 degrees the other way without going negative. For
                // example, 0 becomes 270 and 90 becomes 0.
                rotation = (rotation + 270) % 360;
                loadBaseImage();
            }
        });

        rotateRightButton = (ImageButton) view.findViewById(R.id.fragment_crop_rotate_right_button);
        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, 270 becomes (270 + 90) % 360 = 0.
                rotation = (rotation + 90) % 360;
                loadBaseImage();
            }
        });

        return view;
    }

    private void loadBaseImage() {
        // Re-reads the width in case this runs before onCreateView has set it.
        if (screenWidth == 0) {
            screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        // The indicator is shown on every load, including rotations. After the first load
        // overlayReady is usually already true, so onSuccess hides it again at once.
        loadingListener.setLoadingVisibility(View.VISIBLE);
        Picasso.with(getContext())
            .load(imageUri)
            .transform(new ScaleTransformation(screenWidth, screenWidth))
            .rotate(rotation)
            .into(cropView, new Callback() {
                @Override
                public void onSuccess() {
                    baseImageLoaded = true;
                    hideLoadingIfReady();
                    // Only the first successful load triggers preloading.
                    if (!preloadDone) {
                        preloadRotations();
                    }
                }

                @Override
                public void onError() {
                    // The photo cannot be cropped without loading it, so pressing OK finishes the
                    // host activity.
                    new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("Sorry, we're having trouble loading that picture. Please try again.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                getActivity().finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                }
            });
    }

    /**
     * Uses fetch to warm Picasso's cache with the same URI and transformation at 90, 180 and 270
     * degrees. A later rotate-button reload with a matching rotation can then be served from the
     * cache instead of decoding again.
     */
    private void preloadRotations() {
        if (screenWidth == 0) {
            screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        // preload images at all rotations
        Picasso.with(getContext())
                .load(imageUri)
                .transform(new ScaleTransformation(screenWidth, screenWidth))
                .rotate(90f)
                .fetch();
        Picasso.with(getContext())
                .load(imageUri)
                .transform(new ScaleTransformation(screenWidth, screenWidth))
                .rotate(180f)
                .fetch();
        Picasso.with(getContext())
                .load(imageUri)
                .transform(new ScaleTransformation(screenWidth, screenWidth))
                .rotate(270f)
                .fetch();
        // Set right after the fetches are queued, not when they finish.
        preloadDone = true;
    }

    private void loadOverlays(ArrayList<ParseObject> overlays) {
        // Each pledge overlay goes through addOverlay on the background thread, since it fetches
        // and rasterises; the subscriber runs on the main thread. It is kept in subscriptions,
        // which onDestroy clears.
        Observable<ParseObject> overlayObservable = Observable.from(overlays);
        rx.Subscriber<ParseObject> subscriber = new rx.Subscriber<ParseObject>() {
            @Override
            public void onNext(ParseObject overlay) {
                // Already added by addOverlay.
            }

            @Override
            public void onCompleted() {
                showOverlay();
            }

            @Override
            public void onError(final Throwable e) {
                Crashlytics.logException(e);
                Log.e(TAG, "onError: ", e);
            }
        };

        // Failures inside addOverlay are caught there, so a bad overlay is skipped without
        // reaching onError, and onCompleted still runs.
        overlayObservable.subscribeOn(Schedulers.computation())
                .doOnNext(new Action1<ParseObject>() {
                    @Override
                    public void call(ParseObject overlay) {
                        addOverlay(overlay);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        subscriptions.add(subscriber);
    }

    private void addOverlay(ParseObject overlay) {
        try {
            // Calls the blocking Parse fetch, which is acceptable here because this runs on the
            // computation scheduler.
            overlay.fetchIfNeeded();
            VectorOverlay o = new VectorOverlay(overlay, 1);
            overlays.add(o);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    private void showOverlay() {
        // overlayIndex is still 0 unless a button was pressed before this ran. With no overlay
        // loaded, none is shown.
        if (!overlays.isEmpty()) {
            Bitmap bitmap = getOverlayBitmap(overlayIndex);
            overlayImageView.setImageBitmap(bitmap);
        }
        // Set even when no overlay loaded, so the loading indicator can still be hidden.
        overlayReady = true;
        hideLoadingIfReady();
    }

    private void hideLoadingIfReady() {
        // Called from both the image callback and showOverlay, so whichever of the two finishes
        // second hides the indicator.
        if (baseImageLoaded && overlayReady) {
            loadingListener.setLoadingVisibility(View.INVISIBLE);
        }
    }

    private Bitmap getOverlayBitmap(int i) {
        // The caller must pass an index below overlays.size(). The arrow arithmetic and the empty
        // checks keep overlayIndex within range.
        return overlays.get(i).getBitmap();
    }

    private Bitmap renderOverlay(int i, int width, int height) {
        // Produces a bitmap at the requested size, whereas getOverlayBitmap returns the preview
        // bitmap.
        return overlays.get(i).render(width, height);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement LoadingListener.
        loadingListener = (LoadingListener) context;
    }

    /**
     * Must be implemented by the activity that contains this fragment,
     * which shows or hides its loading indicator on request.
     */
    public interface LoadingListener {
        /**
         * Receives View.VISIBLE when a load starts and View.INVISIBLE once the photo and overlays
         * are ready.
         */
        void setLoadingVisibility(int visibility);
    }

}
