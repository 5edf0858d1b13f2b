/*
 * A Button that, when the current language uses custom fonts, switches to the app's default
 * typeface and rescales its text through scaleFont, which turns the layout's pixel size into sp.
 * In the layout editor it keeps its normal look.
 */
package org.calrovio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DTBButton extends Button {
    public DTBButton(Context context) {
        super(context);
        applyFont();
    }

    public DTBButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public DTBButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    private void applyFont() {
        if (!isInEditMode() && DTBApplication.isCustomFontEnabled()) {
            setTypeface(DTBApplication.getDefaultFont());
            setTextSize(DTBApplication.scaleFont(getTextSize()));
        }
    }
}
