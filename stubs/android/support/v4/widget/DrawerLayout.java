// Stand-in for the support library's DrawerLayout: a FrameLayout whose first child is the content
// and whose start/left-gravity children are drawers, hidden until opened.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout
{
    public DrawerLayout(Context context)
    {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** A drawer is any child but the first whose layout_gravity is start or left. */
    private boolean isDrawer(View child)
    {
        int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
        if(indexOfChild(child) == 0 || gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY)
            return false;
        return (Gravity.getAbsoluteGravity(gravity, View.LAYOUT_DIRECTION_LTR) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    @Override
    public void onViewAdded(View child)
    {
        super.onViewAdded(child);
        if(isDrawer(child))
            child.setVisibility(View.GONE);
    }

    /** Shows every drawer on top of the content. */
    public void openDrawer()
    {
        for(int i = getChildCount() - 1; i > 0; i--)
        {
            View child = getChildAt(i);
            if(isDrawer(child))
            {
                child.setVisibility(View.VISIBLE);
                child.bringToFront();
            }
        }
    }

    /** Hides every drawer. */
    public void closeDrawers()
    {
        for(int i = 1; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if(isDrawer(child))
                child.setVisibility(View.GONE);
        }
    }

    public boolean isDrawerOpen()
    {
        for(int i = 1; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if(isDrawer(child) && child.getVisibility() == View.VISIBLE)
                return true;
        }
        return false;
    }
}
