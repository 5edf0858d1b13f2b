package org.calrovio;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span that applies the app's default typeface and, if set, a scaled text size.
 */

class TypefaceSizeSpan extends MetricAffectingSpan {

    /**
     * Static, so every construction replaces the typeface that all instances draw with.
     */
    private static Typeface typeface = null;
    private int textSize = 0;

    /**
     * Loads the app's default {@link Typeface} and scales the given text size by the app's density.
     */
    public TypefaceSizeSpan(Context context, float textSize) {
        typeface = DTBApplication.getDefaultFont();
        // Truncates toward zero, e.g. density 1.5 × 9.5 = 14.25 gives 14; a result of 0 leaves the
        // paint's size unchanged.
        this.textSize = (int) (DTBApplication.getScaledDensity() * textSize);
    }

    public SpannableString applyTo(CharSequence text) {
        SpannableString s = new SpannableString(text);
        // Inclusive at both ends, so text inserted at either edge also takes this style.
        s.setSpan(this, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return s;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        if (textSize != 0) tp.setTextSize(textSize);
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        // Must mirror updateDrawState so measured and drawn widths agree.
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        if (textSize != 0) tp.setTextSize(textSize);
    }


}
