/*
 * Gives every RecyclerView item an equal margin, taken from R.dimen.size_3, on all four sides.
 */
package com.lornelin.kdrama.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lornelin.kdrama.R;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    private SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    /**
     * getDimensionPixelSize turns the dimension into whole pixels for the current screen.
     */
    public SpacingDecoration(@NonNull Context context) {
        this(context.getResources().getDimensionPixelSize(R.dimen.size_3));
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every side gets the full spacing, so neighbouring items end up twice the spacing apart,
        // while edge items keep one spacing from the list's border.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
