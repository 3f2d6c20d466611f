/*
 * Common screen base: onCreate lays out the subclass's content, sets up the support action bar
 * from the subclass's toolbar and parent answers, then defers onDelayedAdLoad until after layout.
 * Up navigation finds the parent through NavigationHelper.getParentClass, which turns the
 * subclass's parent class names into app-package class names and skips the screen's own class.
 */
package com.za2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout through setContentView(), titles the action bar,
 * offers navigation up to the parent screen and hands the toolbar colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Says whether a screen has a parent to navigate up to.
     */
    public static class NavigationHelper {
        /**
         * A detail screen always has its list; any other screen has a parent when its parent
         * classes name another screen than itself.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return activity.isDetailActivity() || getParentClass(activity) != null;
        }

        /**
         * Returns the first name that, prefixed with the app's package name, is not this screen's
         * class; with package com.za2 and names {"Home", "List"}, the screen com.za2.Home gets
         * com.za2.List. Null when the array is empty or names only this screen.
         */
        static String getParentClass(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                if (!className.equals(activity.getClass().getName())) {
                    return className;
                }
            }
            return null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Colour of the toolbar and of its title; -1 when there is none.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar so an action bar the layout sets up is found; the null
        // check covers screens without one.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Always called once here with -1 for both, so the subclass styles its toolbar from its
        // own defaults.
        onToolbarSwatchReady(-1, -1);
        // Ads are asked for once the screen has been laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The superclass result is ignored; whether a menu shows is decided only by showMenu.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parentClass = NavigationHelper.getParentClass(this);
            if (parentClass != null) {
                Intent intent = new Intent().setClassName(this, parentClass);
                // CLEAR_TOP brings an existing parent instance forward and finishes the screens
                // above it instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // The screen finishes even when no parent class is found, so up then acts like back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
