/*
 * Text view whose typeface is loaded from a font file in the app assets, chosen from XML
 * attributes: a customFont path wins, else customStyle bold or light selects the matching default
 * font string resource, and a missing or any other style gives the regular one. The context-only
 * constructor reads no attributes and keeps the inherited typeface.
 */
package com.weldero.mobile.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.weldero.mobile.android.R;

public class StylableTextView extends AppCompatTextView {

    /**
     * Compared case-sensitively with the customStyle attribute value.
     */
    public static final String CUSTOM_STYLE_BOLD = "bold";
    public static final String CUSTOM_STYLE_LIGHT = "light";

    public StylableTextView(Context context) {
        super(context);
    }

    public StylableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleAttributes(context, attrs);
    }

    public StylableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handleAttributes(context, attrs);
    }

    /**
     * Example: customStyle light with no customFont loads the asset named by defaultFontLight;
     * customStyle italic loads defaultFontRegular.
     */
    protected void handleAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StylableTextView);
        attrs.getStyleAttribute();

        String fontPath = a.getString(R.styleable.StylableTextView_customFont);

        // if no font attribute is set, check if a custom font style is specified
        if (fontPath != null) {
            setFont(context, fontPath);
        }
        else {
            String customStyle = a.getString(R.styleable.StylableTextView_customStyle);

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
        // Must follow the last read from the TypedArray, which is released back to the system
        // here.
        a.recycle();
    }

    public void setFont(Context context, String fontPath) {
        // fontPath is relative to the app's assets folder; each call loads a new Typeface.
        Typeface typeFace =  Typeface.createFromAsset(context.getAssets(), fontPath);
        setTypeface(typeFace);
    }
}
