// Stand-in for the shrunk support library's AppCompatButton (android.support.v7.widget.i): the framework android.widget.Button.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class i extends Button
{
    public i(Context context)
    {
        super(context);
    }

    public i(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
