/*
 * Runs a first-launch intro whose gating rests on the "firstrun" preference. When the flag is
 * already false, it forwards any incoming extras to MainActivity and finishes; otherwise it loads
 * filters and preloads stickers. A ViewPager of intro pages drives a single dynamic image behind a
 * static phone frame. Scroll callbacks fade that image and swap its drawable through
 * updatePageImage, and the radio group follows the selected page. The image size is measured once
 * after layout and shared by the preload and every later swap, so both request the same resized
 * bitmaps.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.squareup.picasso.Picasso;

/**
 * @file IntroActivity.java
 * @brief Intro screen that appears the first time the user opens the app
 */
public class IntroActivity extends AppCompatActivity {

    private Button startButton;
    private ViewPager viewPager;
    private String logTag = "IntroActivity";
    private ImageView staticImage;
    private ImageView dynamicImage;
    private RadioGroup radioGroup;
    /**
     * Both stay 0 until the posted runnable measures dynamicImage, and a 0 here switches
     * updatePageImage to fit().
     */
    private int imageHeight = 0;
    private int imageWidth = 0;
    /**
     * Index of the drawable currently shown in dynamicImage, not the ViewPager's selected page; it
     * changes only when a swipe crosses its halfway point.
     */
    private int currentPage = 0;
    private SharedPreferences preferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = this.getSharedPreferences(this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // A missing key reads as true, so a fresh install or cleared data counts as a first run.
        if(!preferences.getBoolean("firstrun", true)) {
            Intent introIntent = new Intent(getApplicationContext(), MainActivity.class);
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // Copies over whatever extras launched this activity so MainActivity receives them
                // unchanged.
                introIntent.putExtras(extras);
            }
            startActivity(introIntent);
            finish();
        }else {
            AppUtils.loadFilters();
            AppUtils.preloadStickers();
        }

        setContentView(R.layout.activity_intro);

        startButton = (Button)findViewById(R.id.activity_intro_start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag here makes every later launch take the forwarding branch
                // above.
                preferences.edit().putBoolean("firstrun", false).apply();
                Intent introIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(introIntent);
                finish();
            }
        });

        dynamicImage = (ImageView)findViewById(R.id.activity_intro_dynamic);
        //once laid out, preload the remaining intro images at the view's size
        dynamicImage.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the view's queue so it runs after layout; if either size is still 0,
                // preloading is skipped.
                imageHeight = dynamicImage.getHeight();
                imageWidth = dynamicImage.getWidth();

                if(imageWidth != 0 && imageHeight != 0) {
                    Picasso.with(getApplicationContext()).load(R.drawable.intro_screen_1).centerCrop().resize(imageWidth, imageHeight).fetch();
                    Picasso.with(getApplicationContext()).load(R.drawable.intro_screen_2).centerCrop().resize(imageWidth, imageHeight).fetch();
                    Picasso.with(getApplicationContext()).load(R.drawable.intro_screen_3).centerCrop().resize(imageWidth, imageHeight).fetch();
                    Picasso.with(getApplicationContext()).load(R.drawable.intro_screen_4).centerCrop().resize(imageWidth, imageHeight).fetch();
                    Picasso.with(getApplicationContext()).load(R.drawable.intro_screen_5).centerCrop().resize(imageWidth, imageHeight).fetch();
                }
            }
        });
        // fit() waits for the view to be measured before resizing, so page 0 can load before the
        // sizes are known.
        Picasso.with(this).load(R.drawable.intro_screen_0).centerCrop().fit().into(dynamicImage);

        staticImage = (ImageView)findViewById(R.id.activity_intro_static_phone);
        Picasso.with(this).load(R.drawable.phone_static).fit().centerCrop().into(staticImage);

        radioGroup = (RadioGroup)findViewById(R.id.activity_intro_radiogroup);

        viewPager = (ViewPager)findViewById(R.id.activity_intro_viewpager);
        viewPager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager(), getApplicationContext()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //fade the image out towards mid-swipe and swap it once past the halfway point
                float alpha = 2 * Math.abs(0.5f - positionOffset);
                // Worked values: offset 0 gives alpha 1, 0.25 gives 0.5, 0.5 gives 0 and 0.75
                // gives 0.5, so the image is invisible exactly when the swap below happens.
                dynamicImage.setAlpha(alpha);
                // position is the left-hand page of the swipe; going back from page 2, position is
                // 1, and once the offset falls below 0.5 currentPage becomes 1.
                if(position < currentPage && (positionOffset < 0.5)) {
                    currentPage = position;
                    updatePageImage();
                }else if((position == currentPage) && (positionOffset > 0.5)) {
                    currentPage = position+1;
                    updatePageImage();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Needs one radio button per page, in page order, since the child at the page
                // index is checked.
                radioGroup.check(radioGroup.getChildAt(position).getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Maps currentPage 0 to 5 onto the intro drawables, with any other value showing the phone
     * image. It loads at the measured size when known so the bitmap matches the preloaded entries,
     * and falls back to fit() before measurement.
     */
    private void updatePageImage() {
        int resourceId;
        switch(currentPage) {
            case 0:
                resourceId = R.drawable.intro_screen_0;
                break;
            case 1:
                resourceId = R.drawable.intro_screen_1;
                break;
            case 2:
                resourceId = R.drawable.intro_screen_2;
                break;
            case 3:
                resourceId = R.drawable.intro_screen_3;
                break;
            case 4:
                resourceId = R.drawable.intro_screen_4;
                break;
            case 5:
                resourceId = R.drawable.intro_screen_5;
                break;
            default:
                resourceId = R.drawable.phone_static;
                break;
        }
        if(imageWidth != 0 && imageHeight != 0) {
            Picasso.with(getApplicationContext()).load(resourceId).centerCrop().resize(imageWidth, imageHeight).into(dynamicImage);
        }else {
            Picasso.with(getApplicationContext()).load(resourceId).centerCrop().fit().into(dynamicImage);
        }
    }
}
