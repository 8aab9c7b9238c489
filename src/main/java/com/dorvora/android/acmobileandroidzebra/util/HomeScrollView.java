/*
 * A ScrollView that ignores scrollTo calls until setScrollTo(true) is called; scrolling starts out
 * disabled.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class HomeScrollView extends ScrollView
{
    private boolean scrollEnabled = false;

    public HomeScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void scrollTo(int x, int y)
    {
        // When the flag is false, the request is dropped silently and the position stays
        // unchanged.
        if (this.scrollEnabled)
        {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void setScrollY(int scrollY)
    {
        // View.setScrollY goes through scrollTo, so it is also gated by the flag.
        super.setScrollY(scrollY);
    }

    public void setScrollTo(boolean scrollEnabled)
    {
        this.scrollEnabled = scrollEnabled;
    }
}
