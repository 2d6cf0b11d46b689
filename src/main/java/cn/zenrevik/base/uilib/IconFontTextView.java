/*
 * Shows icon glyphs as text drawn with a font loaded from the app assets. Only the constructor
 * that takes attributes reads the font path and icon text from XML and applies the typeface; the
 * other two constructors leave the default font.
 */
package cn.zenrevik.base.uilib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.zenrevik.tingshucar.R;

public class IconFontTextView extends TextView {
    private String fontFile = "iconfont/iconfont.ttf";
    private String value;

    public IconFontTextView(Context context) {
        super(context);
    }

    public IconFontTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Without attributes nothing is applied, not even the default font file.
        if (attrs == null) {
            return;
        }
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IconFontTextView);
        int count = ta.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = ta.getIndex(i);
            // getIndex returns the position within R.styleable.IconFontTextView, so 0 and 1 follow
            // the order the attributes are declared there.
            switch (attr) {
                case 0: // font file
                    fontFile = ta.getString(attr);
                    break;
                case 1: // icon text
                    value = ta.getString(attr);
                    setText(value);
                    break;
            }
        }

        // Any failure loading the asset is swallowed, which leaves the TextView's current typeface
        // in place.
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), fontFile));
        } catch (Throwable e) {
        }
        // Returns the TypedArray to the system pool; it must not be read after this.
        ta.recycle();
    }

    public IconFontTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
