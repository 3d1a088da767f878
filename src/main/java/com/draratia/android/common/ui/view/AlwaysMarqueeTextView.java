/*
 * Makes a TextView that always reports itself as focused, so behaviour that depends on focus, such
 * as marquee scrolling of ellipsized text, acts as if the view held focus.
 */
package com.draratia.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeTextView extends TextView {
    public AlwaysMarqueeTextView(Context context) {
        super(context);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Returning true regardless of real focus keeps the view in its focused behaviour even while
     * another view holds input focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
