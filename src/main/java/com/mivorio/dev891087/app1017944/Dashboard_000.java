/*
 * A dashboard activity that shows a grid of entries and opens the activity behind the tapped
 * entry. Most overrides return fixed values for hooks of DashboardActivity: ads, toolbar, sharing,
 * decoration and grid spans. createAdapter builds the GridAdapter, and item taps come back through
 * the ItemClickListener overload, which passes the holder's position, id and binding to the
 * four-argument onItemClick. That method maps the position to a class name in
 * R.array.activity_000_classes. When transitionsEnabled is set, it first names the item's views
 * for a shared-element transition, then hands the class name to ActivityNavigator.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.mivorio.dev891087.app1017944.databinding.DashboardItemBinding;

import java.util.ArrayList;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ItemClickHandler {

    /**
     * Because this is true, isRootDashboard returns true, and isParentReachable short-circuits to
     * false.
     */
    private static final boolean rootDashboard = true;
    /**
     * Static, so one helper serves every instance of this screen; it is read only in
     * isParentReachable.
     */
    private static MivorioActivity.ThemeHelper navigationHelper = new MivorioActivity.ThemeHelper();
    /**
     * Static and created lazily by getItemBindingUtils, so all instances share one object once it
     * exists.
     */
    private static ItemBindingUtilsImpl itemBindingUtils;

    private boolean animationsEnabled = true;

    private boolean toolbarVisible = true;

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Uses the same string resource as getActivityTitleForAnalytics, so the toolbar and
        // analytics report the same title.
        setToolbarTitle(R.string.Dashboard_000_activity_title);

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
    @Override
    protected boolean isHiddenActivity() {
        return false;
    }
    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // isRootDashboard returns the constant true, so the helper is never called and the result
        // is always false.
        return !isRootDashboard() && navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same array that onItemClick uses to find the target class for each position.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        // Class.cast returns null for a null binding and throws ClassCastException for a binding
        // of any other type.
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Same array as getParentClassNamesArray, but read through the given context's resources
        // rather than this activity's.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected GridAdapter createAdapter() {
        String template = "16:9";
        // This activity is passed as both of the first two arguments, and the template string goes
        // to the adapter unchanged.
        return new GridAdapter(this, this, template);
    }
    @Override
    public void onItemClick(View view, BindingViewHolder holder) {
        // getAdapterPosition can return -1 while the adapter is updating; the overload's range
        // check drops that case.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }
    /**
     * Clicks at no position (-1, while the list updates) or at or past the end of the class-name
     * array are ignored. The titles array is read, but the target comes only from classNames.
     */
    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        int length = classNames.length;
        if (position >= 0 && position < length) {
            String className;
            // The shared-element setup below runs only when transitionsEnabled is set; navigation
            // happens either way.
            if (transitionsEnabled) {
                className = classNames[position];
                // The target activity's app bar layout decides which view the title transitions to
                int appBarStyle = ThemeUtils.resolveAttribute(ThemeUtils.getThemeForActivity(this, className), R.attr.app_bar_layout);
                boolean collapsingAppBar;
                // A theme that resolves to either collapsing app bar layout pairs the title with
                // "collapsing_toolbar". Any other value pairs it with "toolbar", including a
                // layout without an app bar or an unresolved attribute.
                switch (appBarStyle) {
                    case R.layout.collapsing_app_bar_no_image:
                    case R.layout.collapsing_app_bar_with_image:
                        collapsingAppBar = true;
                        break;
                    default:
                        collapsingAppBar = false;
                        break;
                }
                // The cast throws if the adapter bound a different binding type to this item.
                DashboardItemBinding dashboardItemBinding = DashboardItemBinding.class.cast(binding);
                if (dashboardItemBinding.itemRoot != null) {
                    // Adding the item id keeps the names unique per item: id 7 gives "item_root_7"
                    // and "item_title_7".
                    ViewCompat.setTransitionName(dashboardItemBinding.itemRoot, "item_root_" + id);
                }
                View statusBarBackground = findViewById(android.R.id.statusBarBackground);
                View navigationBarBackground = findViewById(android.R.id.navigationBarBackground);
                // Up to four pairs are added: title, status bar background, navigation bar
                // background and toolbar.
                ArrayList<Pair<View, String>> pairs = new ArrayList<>(8);
                if (dashboardItemBinding.itemTitle != null) {
                    ViewCompat.setTransitionName(dashboardItemBinding.itemTitle, "item_title_" + id);
                    pairs.add(Pair.create(dashboardItemBinding.itemTitle, collapsingAppBar ? "collapsing_toolbar" : "toolbar"));
                }
                pairs.add(Pair.create(statusBarBackground, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                pairs.add(Pair.create(navigationBarBackground, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                pairs.add(Pair.create(toolbar, "toolbar"));
                pairs.toArray(new Pair[pairs.size()]);
           }
            // The class name is read again here, so the same entry is opened whether or not the
            // transition branch ran.
            className = classNames[position];
            ActivityNavigator.navigate(this, className);
            // The shared transition state is reset after navigation: no transition in progress,
            // step back to 0.
            TransitionState.transitionInProgress = false;
            TransitionState.transitionStep = 0;
        }
    }


    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of this dashboard in the task is
        // brought forward. The activities above it are finished instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        // Portrait allows at most four spans and landscape five; the column count and minimum
        // spans are also four.
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The object is created on the first call from any instance and reused afterwards.
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtilsImpl();
        }
        return itemBindingUtils;
    }

    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected void setContentView() {
        // Inflates the vertical dashboard layout for this screen.
        setContentView(R.layout.material_dashboard_vertical_main);
    }

}
