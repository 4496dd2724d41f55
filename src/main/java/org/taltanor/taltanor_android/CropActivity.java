/*
 * Hosts CropFragment for the pledge and photo URI taken from the launching intent, and lets that
 * fragment drive the activity's progress indicator through LoadingListener.
 */
package org.taltanor.taltanor_android;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class CropActivity extends BaseActivity implements CropFragment.LoadingListener {

    private Uri userImageUri;
    private String pledgeId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // Progress stays shown until CropFragment reports otherwise through setLoadingVisibility.
        setProgressVisibility(View.VISIBLE);

        setTitleImage(getResources().getDrawable(R.drawable.title_crop));

        Bundle cropBundle = getIntent().getExtras();
        if (cropBundle != null) {
            pledgeId = cropBundle.getString("pledgeId");
            // Both stay null when the intent has no extras, and CropFragment still receives them.
            userImageUri = cropBundle.getParcelable("userImageUri");
        }

        showCropFragment(savedInstanceState);

    }

    private void showCropFragment(Bundle savedInstanceState) {
        // Built on every call but committed only on first setup; after recreation the fragment
        // manager restores the earlier one.
        CropFragment cropFragment = CropFragment.newInstance(pledgeId, userImageUri);

        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, cropFragment)
                    .commit();
        }
    }

    @Override
    public void setLoadingVisibility(int visibility) {
        // The fragment's LoadingListener calls end up here.
        setProgressVisibility(visibility);
    }
}
