package fi.solnotec.pokeloki;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Layout item whose height always follows its width.
 */
public class SquareGridLayoutItem extends RelativeLayout
{
    public SquareGridLayoutItem(Context context) {
        super(context);
    }

    public SquareGridLayoutItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareGridLayoutItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The parent's height constraint is ignored entirely, so a column of these items can grow
     * taller than its parent.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Set the height of each item to be the same as the width, so they will always be square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
