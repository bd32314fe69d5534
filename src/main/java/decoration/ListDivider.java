/*
 * RecyclerView divider whose drawable is replaced by a solid shape once setColor is called. Until
 * then, the base class's default drawable is used.
 */
package decoration;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * A one-dp line between list rows, in the colour setColor gives.
 */
public class ListDivider extends DividerItemDecoration {
    private final int thickness;

    public ListDivider(Context context, int orientation) {
        super(context, orientation);
        // One dp converted to pixels, with a floor of one: for example, density 2.75 rounds to 3
        // px.
        thickness = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    public void setColor(int color) {
        GradientDrawable line = new GradientDrawable();
        line.setColor(color);
        // Both sides are set to the thickness because the base class takes the divider's extent
        // from the drawable's intrinsic height or width, depending on orientation.
        line.setSize(thickness, thickness);
        setDrawable(line);
    }
}
