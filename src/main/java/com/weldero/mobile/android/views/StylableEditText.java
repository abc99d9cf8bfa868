/*
 * Edit text whose typeface comes from a font file in the app assets, chosen from XML attributes,
 * and which passes every text change on to one optional listener. A customEditFont path wins;
 * otherwise customEditStyle picks the bold, light or regular default font string resource, and no
 * style means regular. Only the constructors that receive attributes apply a font.
 */
package com.weldero.mobile.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.weldero.mobile.android.R;

public class StylableEditText extends AppCompatEditText {

    /**
     * Matched case-sensitively against customEditStyle; any other value falls to the regular font.
     */
    public static final String CUSTOM_STYLE_BOLD = "bold";
    public static final String CUSTOM_STYLE_LIGHT = "light";

    // custom listener
    public interface TextChangeListener {
        public void onTextChanged(CharSequence s, int start, int before, int count);
    }

    /**
     * Holds at most one listener; a new call to setTextChangeListener replaces it and null
     * detaches it.
     */
    private TextChangeListener mTextChangeListener = null;

    public StylableEditText(Context context) {
        super(context);
    }

    public StylableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleAttributes(context, attrs);
    }

    public StylableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handleAttributes(context, attrs);
    }

    /**
     * Example: customEditFont set together with customEditStyle bold loads the customEditFont path
     * and never reads the style; style light alone loads the defaultFontLight path.
     */
    protected void handleAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StylableEditText);
        String fontPath = a.getString(R.styleable.StylableEditText_customEditFont);

        // if no font attribute is set, check if a custom font style is specified
        if (fontPath != null) {
            setFont(context, fontPath);
        }
        else {
            String customStyle = a.getString(R.styleable.StylableEditText_customEditStyle);

            // if no font or style is set, set it to the default font
            if (customStyle == null) {
                setFont(context, context.getString(R.string.defaultFontRegular));
            }
            else {
                // set font based on style
                switch(customStyle) {
                    case CUSTOM_STYLE_BOLD: {
                        setFont(context, context.getString(R.string.defaultFontBold));
                        break;
                    }
                    case CUSTOM_STYLE_LIGHT: {
                        setFont(context, context.getString(R.string.defaultFontLight));
                        break;
                    }
                    default: {
                        setFont(context, context.getString(R.string.defaultFontRegular));
                    }
                };
            }
        }
        // Recycling returns the TypedArray to the system, so it must come after the last attribute
        // read.
        a.recycle();
    }

    public void setFont(Context context, String fontPath) {
        // fontPath is resolved relative to the app's assets folder, and a new Typeface is loaded
        // on each call.
        Typeface typeFace =  Typeface.createFromAsset(context.getAssets(), fontPath);
        setTypeface(typeFace);
    }

    public void setTextChangeListener(TextChangeListener textChangeListener) {
        mTextChangeListener = textChangeListener;
    }

    /**
     * Forwards text changes to the registered listener.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The listener is called only after the superclass hook has run.
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        if (mTextChangeListener != null) {
            // fire the event
            mTextChangeListener.onTextChanged(text, start, lengthBefore, lengthAfter);
        }
    }
}
