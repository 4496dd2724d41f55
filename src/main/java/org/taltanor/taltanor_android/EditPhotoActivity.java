/*
 * Lets the user decorate a cropped photo with stickers, doodles and a filter, then saves the
 * combined image and moves on to ShareActivity. The base and overlay bitmaps arrive in a sticky
 * BitmapPairEvent on the EventBus, which the activity listens to only between onStart and onStop.
 * That event fills the image views and builds a two-page pager of sticker and filter fragments.
 * The progress indicator is hidden only once the crop, the sticker sheet and the filter list have
 * all reported in. saveAndShare composes the layers on a background thread and hands the file URI
 * on through a sticky ImageUriEvent.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseObject;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.zenvonia.doodle.DoodleView;

public class EditPhotoActivity extends BaseActivity implements DoodleView.DoodleListener,
        StickerSheetFragment.StickerSelectedListener, StickerSheetFragment.StickersLoadedListener, BrowseFiltersFragment.OnFilterSelectedListener, BrowseFiltersFragment.OnFiltersLoadedListener {

    private GPUImageView userImageView;
    private ImageView overlayImageView;
    private Context context;
    private String pledgeId;
    /**
     * Stays null until a BitmapPairEvent brings a base bitmap; saveAndShare does nothing while it
     * is null.
     */
    private Bitmap baseBitmap = null;
    private Bitmap overlayBitmap;
    private DoodleView doodleView;
    /**
     * Last filter picked; onResume reapplies it to the preview and saveAndShare renders it into
     * the saved image.
     */
    private ParseObject filterObject;
    private EditPagerAdapter pagerAdapter;
    /**
     * These three flags are only ever set to true by their callbacks, and showWhenReady needs all
     * three.
     */
    private boolean stickersLoaded = false;
    private boolean cropSucceeded = false;
    private boolean filtersLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo);
        setTitleImage(getResources().getDrawable(R.drawable.title_edit));

        context = this;
        setProgressVisibility(View.VISIBLE);

        doodleView = (DoodleView) findViewById(R.id.doodle_view);
        doodleView.setBackgroundColor(Color.TRANSPARENT);

        userImageView = (GPUImageView) findViewById(R.id.user_image);

        overlayImageView = (ImageView) findViewById(R.id.edit_photo_overlay_imageview);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pledgeId = extras.getString("pledgeId");
        }

        // Only a notice; the photo itself comes through the event handler below.
        Toast.makeText(this, getString(R.string.activity_edit_photo_fetching_message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Puts the last chosen filter back on the preview each time the activity resumes; before
        // any choice there is nothing to apply.
        if (filterObject != null) {
            userImageView.setFilter(new PledgeFilter(filterObject));
        }
    }

    public void onEventMainThread(Events.BitmapPairEvent event) {
        // Removing the sticky event means it is handled once, so the registerSticky in a later
        // onStart does not deliver it again.
        EventBus.getDefault().removeStickyEvent(event);
        overlayBitmap = event.overlayBitmap;
        overlayImageView.setImageBitmap(overlayBitmap);
        // A null base bitmap marks a failed crop; the overlay is shown either way.
        if (event.baseBitmap != null) {
            baseBitmap = event.baseBitmap;
            cropSucceeded = true;
            showWhenReady();
        } else {
            //we hit an error with the cropping function, notify user and return to previous
            new AlertDialog.Builder(context)
                    .setTitle("Whoops!")
                    .setMessage("Sorry, we're having trouble cropping that photo. Please try again later")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        // Runs after either branch, so the pager is also built on the error path.
        userImageView.setImage(baseBitmap);
        setupPager();
    }

    void setupPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.edit_photo_viewpager);
        //resize bitmap
        Bitmap thumb = ThumbnailUtils.extractThumbnail(baseBitmap, 256, 256);
        // extractThumbnail scales and centre-crops the base to 256 by 256, so a 1080 by 1920 photo
        // becomes a square crop of its middle. The filter page gets this small copy for its
        // previews.
        pagerAdapter = new EditPagerAdapter(getSupportFragmentManager(), thumb, pledgeId);
        pager.setAdapter(pagerAdapter);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.edit_photo_pager_header);
        pagerTabStrip.setTabIndicatorColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    // Pages: stickers and filters
    public static class EditPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        /**
         * Matches the two cases in getItem and getPageTitle; any other position yields null there.
         */
        private static int PAGE_COUNT = 2;
        /**
         * Static, so every construction overwrites the value for all adapter instances, and
         * getItem reads whatever the last constructor stored when the pager creates its pages
         * later.
         */
        private static String pledgeId;
        private static Bitmap thumbnail;
        /**
         * Set only when getItem creates page 0; until then it is null, which setPageVisible
         * tolerates.
         */
        private StickerSheetFragment stickerFragment;

        public EditPagerAdapter(FragmentManager fragmentManager, Bitmap _thumb, String _pledgeId) {
            super(fragmentManager);
            this.pledgeId = _pledgeId;
            this.thumbnail = _thumb;
        }

        public void setPageVisible(boolean visible) {
            if (stickerFragment != null) {
                // Ties the doodle view's selection state to the sticker sheet's trash highlight.
                stickerFragment.setTrashHighlighted(visible);
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    stickerFragment = StickerSheetFragment.newInstance(pledgeId);
                    fragment = stickerFragment;
                    break;
                case 1:
                    fragment = BrowseFiltersFragment.newInstance(thumbnail);
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "STICKERS";
                    break;
                case 1:
                    title = "FILTERS";
                    break;
            }
            return title;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is cleared and rebuilt on each prepare, so it always holds just the one NEXT
        // item with id 1.
        menu.clear();
        menu.add(0, 1, 0, "NEXT")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        supportInvalidateOptionsMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // NEXT item
            case 1:
                // Id 1 is the NEXT item added in onPrepareOptionsMenu.
                saveAndShare();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Composition runs on a background thread while ShareActivity starts at once. ShareActivity
     * receives the file URI through a sticky ImageUriEvent posted when saving completes. Nothing
     * happens until the cropped photo is in.
     */
    public void saveAndShare() {
        if (baseBitmap == null) {
            return;
        }
        AsyncExecutor asyncExecutor = AsyncExecutor.create();

        asyncExecutor.execute(
                new AsyncExecutor.RunnableEx() {
                    @Override
                    public void run() {
                        // The output is at least 640 by 640. A 480 by 800 base gives 640 by 640,
                        // while a 1200 by 900 base keeps 1200 by 900.
                        int width, height;
                        //check if image is big enough, if not, set some value
                        if (baseBitmap.getWidth() < 640 || baseBitmap.getHeight() < 640) {
                            width = 640;
                            height = 640;
                        } else {
                            width = baseBitmap.getWidth();
                            height = baseBitmap.getHeight();
                        }

                        // The doodle layer is rendered at the output size and merged with the
                        // overlay into one combined layer.
                        Bitmap doodleBitmap = doodleView.getBitmap(width, height);
                        Bitmap compositeBitmap = AppUtils.mergeBitmaps(overlayBitmap, doodleBitmap);
                        Bitmap filteredBitmap;
                        if (filterObject != null) {
                            // A separate off-screen GPUImage applies the filter, so the filtered
                            // copy is produced on this background thread without using the
                            // on-screen view.
                            GPUImage gpuImage = new GPUImage(context);
                            gpuImage.setFilter(new PledgeFilter(filterObject));
                            filteredBitmap = gpuImage.getBitmapWithFilterApplied(baseBitmap);
                        } else {
                            filteredBitmap = baseBitmap;
                        }
                        // The filtered base and the combined layer make the final image, which is
                        // saved to a file. The sticky post lets a receiver that registers later
                        // still get the URI.
                        Bitmap finalBitmap = AppUtils.mergeBitmaps(filteredBitmap, compositeBitmap);
                        Uri imageUri = AppUtils.saveBitmapToFile(finalBitmap);
                        EventBus.getDefault().postSticky(new Events.ImageUriEvent(imageUri));
                    }
                }
        );

        Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
        shareIntent.putExtra("pledgeId", pledgeId);
        // Starts at once, without waiting for the background save to finish.
        startActivity(shareIntent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers a BitmapPairEvent posted before this activity started.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // While stopped, no events reach this activity; sticky ones wait for the next
        // registerSticky.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onStickerSelected(VectorSticker sticker) {
        int width, height;

        // Bounds of the sticker picture
        RectF stickerRect = sticker.getPicture().getBounds();

        // The sticker's longer side becomes a third of the doodle view's width, and the other side
        // keeps the aspect ratio. In a 900-wide view, 200 by 100 bounds give 300 by 150, and 100
        // by 200 bounds give 150 by 300.
        if (stickerRect.width() >= stickerRect.height()) {
            // Landscape
            width = doodleView.getWidth() / 3;
            float ratio =  stickerRect.height() / stickerRect.width();
            height = (int) (doodleView.getWidth() * ratio / 3.0f);
        } else {
            // Portrait
            width = (int) ( doodleView.getWidth() * (stickerRect.width() / stickerRect.height()) / 3.0f);
            height = doodleView.getWidth() / 3;
        }

        // The sticker is placed at the centre of the doodle view.
        doodleView.addDrawable(sticker.getPicture(), sticker.getBitmap(), doodleView.getWidth() / 2, doodleView.getHeight() / 2, width, height);
    }

    @Override
    public void onStickersLoaded() {
        stickersLoaded = true;
        showWhenReady();
    }

    @Override
    public void onFilterSelected(ParseObject filterObject) {
        this.filterObject = filterObject;
        // The preview changes at once; the saved image picks the filter up in saveAndShare.
        userImageView.setFilter(new PledgeFilter(this.filterObject));
    }

    @Override
    public void onFiltersLoaded() {
        filtersLoaded = true;
        showWhenReady();
    }

    private void showWhenReady() {
        // Whichever of the three callbacks arrives last hides the progress indicator.
        if (stickersLoaded && cropSucceeded && filtersLoaded) {
            setProgressVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDrawableSelected(boolean selected) {
        // Highlights the sticker sheet's trash while a drawable is selected in the doodle view.
        pagerAdapter.setPageVisible(selected);

    }
}
