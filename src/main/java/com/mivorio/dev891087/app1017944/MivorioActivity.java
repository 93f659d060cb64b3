/*
 * Shared behaviour of the app's screens. onCreate registers the application context with
 * NetworkChecker, has the subclass set its layout, then makes the layout's toolbar the action bar,
 * with an Up arrow when isParentReachable() answers true. onPostCreate queues onDelayedAdLoad on
 * the main thread, and onDestroy drops that queued call again. Pressing Up runs navigateUp(),
 * which matches this class name against getParentClassNamesArray() and then finishes the screen.
 */
package com.mivorio.dev891087.app1017944;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, makes the
 * layout's toolbar the action bar and navigates Up to the screen's parent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    private final Handler adHandler = new Handler();
    /**
     * One Runnable instance, so onDestroy can remove exactly the call that onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's theme is the named style, which gives the screen an Up button.
     */
    public static class ThemeHelper {
        public boolean isParentReachable(Activity activity, String theme) {
            int themeResId = ThemeUtils.getThemeForActivity(activity, activity.getClass().getName());
            // A theme id of 0 answers false without any resource lookup. Both names are
            // lower-cased with Locale.US so the match does not depend on the device locale; e.g.
            // the entry "AppTheme.Detail" contains the theme "detail".
            return themeResId != 0 && activity.getResources().getResourceEntryName(themeResId)
                    .toLowerCase(Locale.US).contains(theme.toLowerCase(Locale.US));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before setContentView() so NetworkChecker's no-argument checks already work while
        // the subclass builds its views.
        NetworkChecker.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            // Stays null when the toolbar is disabled or the layout lacks this id, which
            // setToolbarTitle allows for.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * No image gives a palette swatch here, so the screens get -1 for both colours and fall back
     * to the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        // Posted, not called, so the ad load runs only after the current lifecycle callbacks
        // return.
        adHandler.post(delayedAdLoad);
    }

    @Override
    public void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; called from onCreate before subclasses look up their views. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The class names of the dashboard that lists this screen (or its list screen). */
    public abstract String[] getParentClassNamesArray();

    protected boolean isHiddenActivity() {
        return false;
    }

    protected boolean isShareActionEnabled() {
        return false;
    }

    /** The toolbar's palette colours, -1 each when there are none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Runs once the screen is up, for loading the banner ad. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** Lets the screens inflate their menu first; the menu shows when showMenu is true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Uses the same answer that showed the Up arrow; without a parent the home item goes to
        // the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A screen listed in getParentClassNamesArray() goes up to the dashboard; a detail screen goes
     * up to the listed screen whose class name begins its own.
     */
    private void navigateUp() {
        String className = getClass().getName();
        Intent intent = null;
        // A later matching entry overwrites an earlier one. Example: with the entry "a.List", a
        // detail screen "a.ListDetail" opens "a.List", while the screen "a.List" itself opens the
        // dashboard.
        for (String parent : getParentClassNamesArray()) {
            if (className.equals(parent)) {
                intent = Dashboard_000.createIntent(this);
            } else if (isDetailActivity() && className.startsWith(parent)) {
                intent = new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }
        if (intent != null) {
            startActivity(intent);
        }
        // Finishes even when nothing matched.
        finish();
    }
}
