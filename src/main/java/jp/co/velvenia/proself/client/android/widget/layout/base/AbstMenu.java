/*
 * Abstract RelativeLayout base for menu views; its three constructors only pass context, XML
 * attributes and default style on to RelativeLayout.
 */
package jp.co.velvenia.proself.client.android.widget.layout.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

abstract public class AbstMenu extends RelativeLayout {

    public AbstMenu(Context context) {
        super(context);
    }

    public AbstMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
