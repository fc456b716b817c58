/*
 * Subclasses answer the abstract questions (layout, toolbar use, parent names and analytics
 * labels), and this base acts on some of them in onCreate and when the home item is chosen.
 * NavigationHelper turns getParentClassNamesArray into the yes-or-no answer that a subclass can
 * return from isParentReachable.
 */
package com.dalnolix.marshmellonewsongs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content view that the subclass names, makes the
 * toolbar the action bar when isToolbarEnabled, and shows Up when isParentReachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go Up to: one of its parent class names that
     * is a class of this package other than the screen itself.
     */
    public static class NavigationHelper {
        /**
         * Returns true on the first non-empty parent name whose package-qualified form differs
         * from the caller's class name. For a screen class Detail, parents {"", "Home"} give true,
         * while {""} or {"Detail"} give false, and an empty array gives false.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            String prefix = activity.getPackageName() + ".";
            for (String parent : parents) {
                if (parent.length() > 0 && !activity.getClass().getName().equals(prefix + parent)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById, since the toolbar is looked up in the
        // subclass's own view tree; a layout without R.id.toolbar leaves the action bar unset
        // here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Ends the options menu that the subclass has inflated. The flag asks for the base's own
     * items, and this base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen instead of starting the parent, so the screen beneath it
        // in the back stack is shown again.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar's colour swatch, -1 for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int darkVibrantColor, int primaryColor) {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }
}
