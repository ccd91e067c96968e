// Stand-in for the design library's NavigationView: shows the items of the layout's app:menu
// resource, inflated into a framework Menu, as one clickable row each.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

public class NavigationView extends FrameLayout
{
    public interface OnNavigationItemSelectedListener
    {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private Menu menu;
    private LinearLayout rows;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context)
    {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if(getBackground() == null)
            setBackgroundColor(Color.WHITE);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        addView(scroll);
        menu = new PopupMenu(context, this).getMenu();
        // Any attribute named menu is inflated, whatever its namespace; the design library reads
        // only its own app:menu attribute.
        for(int i = 0; attrs != null && i < attrs.getAttributeCount(); i++)
            if("menu".equals(attrs.getAttributeName(i)))
                new MenuInflater(context).inflate(attrs.getAttributeResourceValue(i, 0), menu);
        rebuildRows();
    }

    public Menu getMenu()
    {
        return menu;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        rebuildRows();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // Called from the View constructor too, before the fields are set.
        if(rows != null && visibility == View.VISIBLE)
            rebuildRows();
    }

    private void rebuildRows()
    {
        rows.removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for(int i = 0; i < menu.size(); i++)
        {
            final MenuItem item = menu.getItem(i);
            if(!item.isVisible())
                continue;
            // Rows show only titles: no icons, headers or checked state. The listener's return
            // value is ignored, while the library marks a checkable item checked when the listener
            // returns true.
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(padding * 3);
            row.setPadding(padding, 0, padding, 0);
            rows.addView(row);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(listener != null)
                        listener.onNavigationItemSelected(item);
                }
            });
        }
    }
}
