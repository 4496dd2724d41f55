/*
 * Supplies the six fixed intro pages to a ViewPager, creating an IntroFragment for each index with
 * its own string resource. The context is kept only to resolve those strings.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class IntroPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private Context context;

    public IntroPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must match the number of explicit cases in getItem.
        return 6;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;
        switch (i) {
            case 0:
                fragment = IntroFragment.newInstance(context.getString(R.string.activity_intro_screen_0), i);
                break;
            case 1:
                fragment = IntroFragment.newInstance(context.getString(R.string.activity_intro_screen_1), i);
                break;
            case 2:
                fragment = IntroFragment.newInstance(context.getString(R.string.activity_intro_screen_2), i);
                break;
            case 3:
                fragment = IntroFragment.newInstance(context.getString(R.string.activity_intro_screen_3), i);
                break;
            case 4:
                fragment = IntroFragment.newInstance(context.getString(R.string.activity_intro_screen_4), i);
                break;
            case 5:
                fragment = IntroFragment.newInstance(context.getString(R.string.activity_intro_screen_5), i);
                break;
            // An index outside 0 to 5 gets the first screen's text but keeps its own index as the
            // page tag.
            default:
                fragment = IntroFragment.newInstance(context.getString(R.string.activity_intro_screen_0), i);
                break;
        }
        return fragment;
    }
}
