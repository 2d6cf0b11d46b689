/*
 * Creates one single-line TextView per entry given to setLabels and places them as a wrapping flow
 * of lines. onMeasure measures every child against the inner width, then runs arrange without
 * placing anything to get the content size. onLayout runs the same arrange with the final inner
 * width to place the children, so both passes use the same rule for which lines fit. maxLines and
 * retract only change the line limit arrange applies, and their setters request a new layout.
 * Clicks on labels come back to onClick, which maps the view to its index in labels.
 */
package cn.zenrevik.tingshucar.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.tingshucar.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Labels laid out left to right, wrapping to new lines. While retracted (the default) only the
 * first maxLines lines show; a selected label is in the selected state, so a selector background
 * or text colour marks it.
 */
public class LabelsView extends ViewGroup implements View.OnClickListener {

    public interface OnLabelClickListener {
        /**
         * @param data     the label's entry in the list given to setLabels
         * @param position its index in that list
         */
        void onLabelClick(TextView label, Object data, int position);
    }

    /**
     * A state list here lets the selected state change the label colour.
     */
    private ColorStateList textColor;
    /**
     * Pixels, applied with COMPLEX_UNIT_PX so the value is not scaled a second time.
     */
    private float textSize;
    /**
     * Drawable resource id; 0 leaves each label with the default TextView background.
     */
    private int labelBackground;
    private int labelPaddingH;
    private int labelPaddingV;
    /**
     * Horizontal gap between neighbouring labels in a line; the last label in a line gets none in
     * the used width.
     */
    private int wordMargin;
    /**
     * Vertical gap added between one line's tallest label and the next line.
     */
    private int lineMargin;

    /**
     * 0 means no limit.
     */
    private int maxLines;
    /**
     * Starts true, but while maxLines is 0 arrange still shows every line.
     */
    private boolean retract = true;
    /**
     * Same order as the child views, so a child index is also an index into this list.
     */
    private final List<Object> labels = new ArrayList<>();
    private OnLabelClickListener onLabelClickListener;

    public LabelsView(Context context) {
        this(context, null);
    }

    public LabelsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every attribute below has a fallback, so a LabelsView with no attributes still draws
        // readable labels.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LabelsView);
        textColor = ta.getColorStateList(R.styleable.LabelsView_labelTextColor);
        if (textColor == null) {
            // Without labelTextColor a single colour is used, so selection shows through the
            // background only.
            textColor = ColorStateList.valueOf(context.getResources().getColor(R.color.text_color));
        }
        textSize = ta.getDimension(R.styleable.LabelsView_labelTextSize,
                context.getResources().getDimension(R.dimen.text_size_5x));
        labelBackground = ta.getResourceId(R.styleable.LabelsView_labelBackground, 0);
        labelPaddingH = ta.getDimensionPixelSize(R.styleable.LabelsView_labelTextPaddingHorizontal, 0);
        labelPaddingV = ta.getDimensionPixelSize(R.styleable.LabelsView_labelTextPaddingVertical, 0);
        wordMargin = ta.getDimensionPixelSize(R.styleable.LabelsView_wordMargin, 0);
        lineMargin = ta.getDimensionPixelSize(R.styleable.LabelsView_lineMargin, 0);
        // The TypedArray must be recycled once the values are read.
        ta.recycle();
    }

    /**
     * Replaces the labels; a null list clears them. Any selection is dropped.
     */
    public void setLabels(List<String> data) {
        // Views and entries are rebuilt together so they stay aligned index by index; new views
        // start unselected.
        removeAllViews();
        labels.clear();
        if (data != null) {
            labels.addAll(data);
        }
        for (Object label : labels) {
            TextView textView = new TextView(getContext());
            // String.valueOf prints a null entry as the text "null" rather than throwing.
            textView.setText(String.valueOf(label));
            textView.setTextColor(textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setSingleLine();
            textView.setPadding(labelPaddingH, labelPaddingV, labelPaddingH, labelPaddingV);
            if (labelBackground != 0) {
                textView.setBackgroundResource(labelBackground);
            }
            // All labels share this view as listener; onClick tells them apart by their child
            // index.
            textView.setOnClickListener(this);
            addView(textView);
        }
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        // Reruns onMeasure, since the number of shown lines changes the height.
        requestLayout();
    }

    /**
     * true shows only the first maxLines lines, false shows every line.
     */
    public void setRetract(boolean retract) {
        this.retract = retract;
        requestLayout();
    }

    /**
     * Selects the label at position and deselects the others.
     */
    public void setSelect(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A position outside the children, such as -1, leaves every label deselected.
            getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Deselects the label at position; a negative position deselects all.
     */
    public void setUnSelect(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            if (position < 0 || i == position) {
                getChildAt(i).setSelected(false);
            }
        }
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        onLabelClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        int position = indexOfChild(v);
        // position < 0 covers a view that is no longer a child, such as a click arriving after
        // setLabels replaced the views.
        if (onLabelClickListener != null && position >= 0) {
            onLabelClickListener.onLabelClick((TextView) v, labels.get(position), position);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit MAX_VALUE is used, so arrange never starts a new line and all labels
        // go in one.
        int available = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();
        // Math.max keeps the spec non-negative when padding is wider than the view.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, available),
                widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        // Height is unconstrained so each label takes its natural single-line height.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        int[] size = arrange(available, false);
        // EXACTLY keeps the given width; otherwise the widest line plus padding is used, capped
        // below for AT_MOST.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : size[0] + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        int height = size[1] + getPaddingTop() + getPaddingBottom();
        // resolveSize fits the content height to the parent's height spec.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places children against the final inner width, which may differ from the width they were
        // measured against.
        arrange(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Places the measured labels in lines no wider than available; labels past the shown lines
     * get an empty frame. Returns the used width and height (without padding).
     */
    private int[] arrange(int available, boolean layout) {
        // line counts from 1 and names the line being filled; x is the next free left edge within
        // it.
        int x = 0, y = 0, lineHeight = 0, line = 1, usedWidth = 0;
        // Only a retracted view with a positive maxLines limits lines.
        int lineLimit = retract && maxLines > 0 ? maxLines : Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // x > 0 lets a label wider than the line sit alone on its own line instead of leaving
            // an empty line before it.
            if (x > 0 && x + w > available) {
                line++;
                if (line > lineLimit) {
                    // This label and all after it are hidden.
                    for (int j = i; layout && j < getChildCount(); j++) {
                        // Zero-size frames keep hidden labels from drawing while they stay
                        // children and keep their indices.
                        getChildAt(j).layout(0, 0, 0, 0);
                    }
                    break;
                }
                x = 0;
                y += lineHeight + lineMargin;
                lineHeight = 0;
            }
            if (layout) {
                int left = getPaddingLeft() + x;
                int top = getPaddingTop() + y;
                child.layout(left, top, left + w, top + h);
            }
            // x now holds a trailing margin that usedWidth subtracts; labels 40 and 60 with margin
            // 8 give x 116 and width 108.
            x += w + wordMargin;
            usedWidth = Math.max(usedWidth, x - wordMargin);
            lineHeight = Math.max(lineHeight, h);
        }
        // Height is the top of the last shown line plus its tallest label; with no children both
        // values are 0.
        return new int[]{usedWidth, y + lineHeight};
    }
}
