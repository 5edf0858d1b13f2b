/*
 * Text view that, when the app's custom font is on and this view has not opted out, switches to
 * the app font, scales its size and sets line spacing that depends on the language. Every
 * constructor stores the context and runs applyFont last, and the two that take attributes read
 * the opt-out flag first so applyFont sees it. Size is always rescaled from baseTextSize, the size
 * captured at construction, so repeated rescales do not compound.
 */
package org.calrovio;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

public class DTBTextView extends AppCompatTextView {
	private float baseTextSize = 0;
	private boolean fontScalingDisabled = false;

	private Context context;

	public DTBTextView(Context context) {
		super(context);
		this.context = context;
		applyFont();
	}

	public DTBTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		readAttributes(context, attrs);
		applyFont();
	}

	public DTBTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		readAttributes(context, attrs);
		applyFont();
	}
	// Check if textview is flagged as disable font scaling
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DTBTextView);
		// Index 0 is the first attribute of the DTBTextView styleable, and it is false when the
		// layout does not set it.
		if (attributes.getBoolean(0, false)) {
			fontScalingDisabled = true;
		}
		attributes.recycle();
	}

	private void applyFont() {
		baseTextSize = getTextSize();
		// isInEditMode is true in layout editor previews, so font and scaling are skipped there.
		if (!isInEditMode()){
			if (DTBApplication.isCustomFontEnabled()&&!fontScalingDisabled) {
				updateTextSize();
				setTypeface(DTBApplication.getDefaultFont());
				float spacing;
				if(DTBApplication.getCurrentLang().equals("ps")) {
					 spacing = 0.8f;
				} else if(DTBApplication.getLangCode().equals("ur_PK")) {
					setIncludeFontPadding(false);
					spacing = 0.9f;
				} else {
					spacing = 1.3f;
				}
				setLineSpacing(0, spacing);
			}
		}
	}

	public void updateTextSize() {
		setTextSize(DTBApplication.scaleFontSize(baseTextSize, fontScalingDisabled));
	}

	// Update the text size when we regain focus
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			setTextSize(DTBApplication.scaleFontSize(baseTextSize, fontScalingDisabled));
		}
	}

	/**
	 * getString returns a String, so this call goes to the HTML-parsing overload, not the
	 * CharSequence one.
	 */
	public void set(int resId) {
		set(context.getString(resId));
	}

	public void set(CharSequence s) {
		setText(s);
	}

	public void set(String s) {
		setText(Html.fromHtml(s));
	}

}
