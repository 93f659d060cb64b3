/*
 * Builds a grid screen from values supplied by the subclass. onCreate first finds the recycler,
 * then works out the span count and per-tile span size from the screen width, and installs the
 * layout manager and optional spacing. It creates the adapter last, which sizes its tiles from
 * that layout manager. Subclasses provide the layout numbers, the adapter and the tile binding.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen showing a grid of tiles, one per entry of the subclass's class-names array. The span
 * count lies between getLayoutMinSpans() and the orientation's maximum; with natural span sizes
 * each tile is at least getLayoutMinSpanSize() dp wide, at most getLayoutColumns() to a row.
 */
public abstract class DashboardActivity extends MivorioActivity {

    protected boolean transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    protected RecyclerView recyclerView;
    protected GridAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A drawable id of 0 means there is no background, even when the background flag is on.
        if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0) {
            recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
        }

        Configuration configuration = getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Columns are capped by the orientation's maximum, then raised to the minimum: for
        // example, columns 4, portrait maximum 3 and minimum 2 give min(4, 3) = 3, then max(2, 3)
        // = 3.
        final int spanCount = Math.max(getLayoutMinSpans(), Math.min(getLayoutColumns(), maxSpans));
        float widthDp = configuration.screenWidthDp;
        // The number of tiles that fit at the minimum width; for example, 360 dp / 120 dp gives 3.
        int perRow = (int) (widthDp / getLayoutMinSpanSize());
        if (getLayoutMaxSpanSize() > 0) {
            // Enough tiles that none exceeds the maximum width; for example, with a maximum of 100
            // dp, ceil(360 / 100) = 4 replaces 3.
            perRow = Math.max(perRow, (int) Math.ceil(widthDp / getLayoutMaxSpanSize()));
        }
        // Clamped to the column count and the span count, and to at least 1; with 4 tiles wanted,
        // 4 columns and 3 spans this gives 3.
        perRow = Math.max(1, Math.min(Math.min(perRow, getLayoutColumns()), spanCount));
        // Integer division: spanCount 6 and perRow 2 give tiles 3 spans wide, 2 to a row. Without
        // natural sizing every tile takes 1 span, so spanCount tiles share a row.
        final int spanSize = getLayoutMatchNaturalSpanSize() ? spanCount / perRow : 1;

        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount,
                getLayoutStyle() == 0 ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every position gets the same size; GridAdapter reads the size at position 0 to
                // work out tile heights.
                return spanSize;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        if (getDecorationType() == 1) {
            // Converts the dp setting to pixels for this display.
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Each tile gets the space on all four sides, so neighbouring tiles end up two
                    // spaces apart.
                    outRect.set(space, space, space, space);
                }
            });
        }
        // Created after the layout manager is set, because GridAdapter takes its tile width from
        // it.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    protected abstract GridAdapter createAdapter();

    public abstract String[] getClassNamesArray(Context context);

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract boolean isRootDashboard();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    /** 0: vertical grid, else horizontal. */
    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** Tile widths in dp; a maximum of 0 means none. */
    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    /** 1: a space of getDecorationSize() dp around each tile; else none. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();
}
