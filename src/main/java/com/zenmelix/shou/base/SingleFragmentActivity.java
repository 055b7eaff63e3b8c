/*
 * Hosts one fragment from createFragment in root_container under the tag "single_pane". On first
 * creation it passes the launching Intent's extras as that fragment's arguments; after recreation
 * it takes the restored fragment by tag. Activity results and back presses reach the fragment
 * through the same tag.
 */
package com.zenmelix.shou.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.two33.android.R;

public abstract class SingleFragmentActivity extends BaseActivity {

    private Fragment currentFragment;

    protected abstract Fragment createFragment();

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Found by tag rather than through the field, so the instance the fragment manager
        // restored gets the result.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        // Back is handled by the activity unless the fragment is a BaseFragment whose
        // onBackPressed returns true.
        if (fragment  == null
                || !(fragment instanceof BaseFragment)
                || !((BaseFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        // The title comes from EXTRA_TITLE, falling back to the activity's own title.
        CharSequence title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        if (title == null) title = getTitle();

        getSupportActionBar().setTitle(title);

        // After recreation the fragment manager has already restored the fragment, so adding
        // another here would put a second copy in root_container.
        if (savedInstanceState == null) {
            currentFragment = createFragment();
            if (getIntent() != null && getIntent().getExtras() != null) {
                currentFragment.setArguments(getIntent().getExtras());
            }
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, currentFragment, "single_pane").commit();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        }
    }
}
