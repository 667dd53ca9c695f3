package com.galvolix.kumpulanlaguminang;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, titles the action bar, offers the way up to a
 * parent screen when one is reachable, and holds the hooks the screens fill in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds whether one of a screen's parent screens is part of this app.
     */
    public static class ParentChecker {
        /**
         * True when one of the screen's parent class names is an activity class of this app.
         * The theme name is the look the parent is shown in; every look may have a parent.
         */
        public boolean isParentAvailable(final AndromoActivity activity, final String theme) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    if (AndromoActivity.class.isAssignableFrom(Class.forName(className))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called when the toolbar's colors are known: a swatch color, or -1 for none, and the primary
     * color.
     */
    protected void onToolbarSwatchReady(final int swatchColor, final int primaryColor) {
    }

    /**
     * Called when ads that were held back may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu that a screen has inflated; search is offered only when asked.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean search) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
