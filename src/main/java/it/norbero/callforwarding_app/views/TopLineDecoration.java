/*
 * Reads the theme's listDivider drawable once. getItemOffsets reserves the divider's intrinsic
 * height above adapter item 0, and onDraw paints the divider into that gap. Both steps do nothing
 * when the theme defines no divider.
 */
package it.norbero.callforwarding_app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider above the first row, which DividerItemDecoration (a line below
 * each row) leaves out.
 */
public class TopLineDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public TopLineDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        // The TypedArray is recycled after the drawable has been taken out of it.
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the adapter's first item gets a top offset; every other row keeps a top offset of
        // 0.
        if (mDivider != null && parent.getChildAdapterPosition(view) == 0)
            outRect.top = mDivider.getIntrinsicHeight();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        View first = parent.getChildAt(0);
        // getChildAt(0) is the first visible child, so the line is drawn only while item 0 is on
        // screen, that is, when the list is scrolled to the top.
        if (mDivider == null || first == null || parent.getChildAdapterPosition(first) != 0)
            return;
        int bottom = first.getTop();
        // The bounds end at the child's top so the drawable fills the reserved gap. For example, a
        // divider 2 px high with the first row's top at 10 is drawn from y 8 to 10, between the
        // parent's left and right padding.
        mDivider.setBounds(parent.getPaddingLeft(), bottom - mDivider.getIntrinsicHeight(), parent.getWidth() - parent.getPaddingRight(), bottom);
        mDivider.draw(c);
    }
}
