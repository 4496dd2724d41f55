/*
 * Screen for searching users: it hosts a SearchFragment set to the USER search type in a
 * single-fragment layout and hides the progress indicator because the fragment does the searching
 * itself.
 */
package org.taltanor.taltanor_android;

import android.os.Bundle;
import android.view.View;

public class SearchUsersActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        setProgressVisibility(View.INVISIBLE);

        setTitleImage(getResources().getDrawable(R.drawable.title_search));

        SearchFragment searchFragment = SearchFragment.newInstance(SearchFragment.SearchType.USER);

        // After recreation the fragment manager restores the earlier fragment, so adding again
        // would stack a second copy; in that case the instance built above is not used.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, searchFragment)
                    .commit();
        }
    }
}
