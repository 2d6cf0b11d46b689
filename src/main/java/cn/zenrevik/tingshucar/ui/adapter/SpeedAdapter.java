/*
 * Shows the playback speed choices as text items, with one of them highlighted. The speeds come as
 * an array passed to the constructor, and setSelectedIndex moves the highlight and rebinds all
 * rows. On each bind a row gets its label, colors and background according to selection, and then
 * its margins. The last row has all margins cleared, while other rows get back the margins their
 * holder captured from the inflated layout.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.zenrevik.tingshucar.R;

public class SpeedAdapter extends BaseKuwoAdapter {

    private Context context;
    private Float[] speeds;
    /**
     * Defaults to 0, so the first speed is highlighted until setSelectedIndex is called; an
     * out-of-range value highlights no row.
     */
    private int selectedIndex = 0;

    public static class TextTitleViewHolder extends BaseKuwoViewHolder {
        private TextView title;
        /**
         * Captured when the holder is created so that a row once bound as the last item can regain
         * its spacing after reuse; stays null when the params are not margin params.
         */
        private int[] defaultMargins;

        public TextTitleViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            ViewGroup.LayoutParams lp = title.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                defaultMargins = new int[]{m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin};
            }
        }
    }

    public SpeedAdapter(Context context, Float[] speeds) {
        this.context = context;
        this.speeds = speeds;
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root view's own layout_ attributes are not applied.
        TextTitleViewHolder holder = new TextTitleViewHolder(View.inflate(context, R.layout.item_text_title, null));
        return holder;
    }

    public Float getSpeed(int position) {
        // Indexes the array directly, so the position must lie within it.
        return speeds[position];
    }

    @Override
    public Object getItem(int position) {
        return getSpeed(position);
    }

    @Override
    public int getItemCount() {
        if (speeds == null) {
            return 0;
        }
        return speeds.length;
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        TextTitleViewHolder holder1 = (TextTitleViewHolder) holder;
        Float speed = getSpeed(position);
        // The label is the Float's string form plus 倍速, e.g. 1.5f shows 1.5倍速 and 1.0f shows
        // 1.0倍速.
        holder1.title.setText(speed+"倍速");

        // 设置选中项的背景和文字颜色
        if (position == selectedIndex) {
            // The selected row uses black text on the selected background, and every other row
            // uses text_color on the plain one.
            holder1.title.setTextColor(ContextCompat.getColor(context, R.color.kw_common_cl_black));
            holder1.title.setBackgroundResource(R.drawable.shap_white_speed_selcet);
        } else {
            holder1.title.setTextColor(ContextCompat.getColor(context, R.color.text_color));
            holder1.title.setBackgroundResource(R.drawable.shap_white_speed);
        }

        // Only the last position has its margins zeroed, e.g. position 4 when there are 5 speeds;
        // the cast requires the title's parent to be a FrameLayout.
        if (position == getItemCount() - 1) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder1.title.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            holder1.title.setLayoutParams(layoutParams);
        } else if (holder1.defaultMargins != null) {
            // Restores the captured defaults, so a holder reused from the last position gets its
            // spacing back.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder1.title.getLayoutParams();
            layoutParams.setMargins(holder1.defaultMargins[0], holder1.defaultMargins[1],
                    holder1.defaultMargins[2], holder1.defaultMargins[3]);
            holder1.title.setLayoutParams(layoutParams);
        }
    }

    /**
     * Rebinds every row so the previous highlight is removed along with the new one being drawn.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }
}
