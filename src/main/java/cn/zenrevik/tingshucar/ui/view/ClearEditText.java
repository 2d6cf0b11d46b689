/*
 * Turns the right compound drawable given in the layout into a clear button. The constructor keeps
 * it in clearDrawable, and updateClearIcon puts it back in the right slot or removes it after
 * every text change and focus change. onTouchEvent reads whichever right drawable is shown at that
 * moment, so a tap clears the field only while the icon is visible.
 */
package cn.zenrevik.tingshucar.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button: the right compound drawable (android:drawableRight in the layout)
 * shows while the field has focus and text, and a tap on it empties the field.
 */
public class ClearEditText extends EditText {

    /**
     * Kept even while the right slot is empty, so it can be shown again; null when the layout
     * gives no right drawable, which turns every update into a no-op.
     */
    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 2 is the right drawable, in left, top, right, bottom order.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable != null) {
            // setCompoundDrawables draws a drawable only within its own bounds, so they are set
            // once here to the icon's natural size.
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // A view under construction has no focus, so this first call hides the icon even when the
        // layout preset text.
        updateClearIcon();
    }

    private void updateClearIcon() {
        if (clearDrawable == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        boolean visible = hasFocus() && length() > 0;
        // Left, top and bottom drawables are passed through unchanged, so only the right slot
        // toggles.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable shown = getCompoundDrawables()[2];
        if (shown != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - shown.getBounds().width()) {
            // setText fires onTextChanged, which hides the icon again because the length is now 0.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
