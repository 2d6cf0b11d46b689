/*
 * Lists chapter labels as text items and highlights one of them. onBindViewHolder picks the
 * highlighted background from selectedPosition, which is set through setSelectedPosition. While
 * selectedPosition is -1, it instead highlights rows whose text appears in checkedChapters.
 * getItem returns the row's own index, not the chapter string.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.tingshucar.R;

import java.util.ArrayList;
import java.util.List;

public class SelcetChaptersAdapter extends BaseKuwoAdapter {

    private Context context;
    /**
     * Compared against chapter strings with equals through List.contains, and only while no
     * position is selected.
     */
    private List<String> checkedChapters=new ArrayList<>();
    /**
     * Held by reference from the caller; getItemCount calls size on it directly, so it must not be
     * null.
     */
    private List<String> chapters;
    /**
     * -1 means no explicit selection; any other value forces exactly that row to be highlighted.
     */
    private int selectedPosition = -1;// 选中的位置

    public static class TextTitleViewHolder extends BaseKuwoViewHolder {
        private TextView title;
        public TextTitleViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
        }
    }

    public SelcetChaptersAdapter(Context context,List<String> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_text_selectchapters, parent, false);
        BaseKuwoAdapter.BaseKuwoViewHolder holder = new TextTitleViewHolder(v);
        return holder;
    }

    /**
     * Identity mapping: the item for a row is its own index, boxed as Integer.
     */
    public Integer getPosition(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getPosition(position);
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String chapter = chapters.get(position);
        TextTitleViewHolder holder1 = (TextTitleViewHolder) holder;
        holder1.title.setText(chapter);
        // 设置选中项的背景
        if ((selectedPosition == -1 && checkedChapters.contains(chapter)) || position == selectedPosition) {
            // Highlighted when the position equals selectedPosition, or when nothing is selected
            // and the chapter text is in checkedChapters; e.g. selectedPosition 2 highlights only
            // row 2 and ignores checkedChapters.
            holder1.title.setBackgroundResource(R.drawable.shap_white_speed_selcet);
        } else {
            holder1.title.setBackgroundResource(R.drawable.shap_white_speed);
        }
    }
    /**
     * Returns the row before the selection, clamped at zero: selectedPosition 3 gives 2, 0 stays
     * 0, and -1 stays -1.
     */
    public int getPrevPosition() {
        int position = selectedPosition;
        if (selectedPosition>0) position = selectedPosition -1;

        return position;
    }

    /**
     * Rebinds all rows so the old highlight is cleared as well as the new one drawn.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        notifyDataSetChanged();
    }
}
