/*
 * Shows hobby names as selectable text items, reusing the chapter-selection item layout. An
 * explicit selectedPosition decides the highlight. When none is set, the rows whose HobbyInfo is
 * in the list given to setCheckedHobbies are highlighted instead. replaceHobbies swaps the
 * contents of the list passed to the constructor in place, and on vertical devices each item gets
 * a fixed size at bind time.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.open.bean.HobbyInfo;

import java.util.ArrayList;
import java.util.List;

public class SelcetHobbysAdapter extends BaseKuwoAdapter {

    private Context context;
    /**
     * Replaced wholesale by setCheckedHobbies, and matched with HobbyInfo.equals through
     * List.contains.
     */
    private List<HobbyInfo> checkedHobbies=new ArrayList<>();
    /**
     * The caller's own list object; replaceHobbies mutates it in place, so the caller sees the
     * change and the list must be mutable.
     */
    private List<HobbyInfo> hobbies;
    private int selectedPosition = -1;// 选中的位置

    public static class TextTitleViewHolder extends BaseKuwoViewHolder {
        private TextView title;
        public TextTitleViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
        }
    }

    public SelcetHobbysAdapter(Context context, List<HobbyInfo> hobbies) {
        this.context = context;
        this.hobbies = hobbies;
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_text_selectchapters, parent, false);
        BaseKuwoAdapter.BaseKuwoViewHolder holder = new TextTitleViewHolder(v);
        return holder;
    }

    public Integer getPosition(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getPosition(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here instead of failing.
        if (hobbies == null) {
            return 0;
        }
        return hobbies.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        HobbyInfo hobby = hobbies.get(position);
        TextTitleViewHolder holder1 = (TextTitleViewHolder) holder;
        holder1.title.setText(hobby.getName());
        // 设置选中项的背景
        if ((selectedPosition == -1 && checkedHobbies.contains(hobby)) || position == selectedPosition) {
            // With selectedPosition -1, every hobby in checkedHobbies is highlighted, so several
            // rows can be marked at once; an explicit position overrides this.
            holder1.title.setBackgroundResource(R.drawable.shap_white_speed_selcet);
        } else {
            holder1.title.setBackgroundResource(R.drawable.shap_white_speed);
        }

        // On vertical devices each title gets a fixed x280 by x90 pixel size, and new LinearLayout
        // params are created on every bind.
        if (DeviceUtils.isVertical()) {
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    context.getResources().getDimensionPixelOffset(R.dimen.x280),
                    context.getResources().getDimensionPixelOffset(R.dimen.x90)
            );
            holder1.title.setLayoutParams(params1);
        }
    }

    /**
     * Stores the given list by reference and rebinds all rows so the highlights follow it.
     */
    public void setCheckedHobbies(List<HobbyInfo> hobbies) {
        checkedHobbies = hobbies;
        notifyDataSetChanged();
    }
    /**
     * Clears and then refills the existing list, so the adapter keeps the same list object. If the
     * argument is that same list, clear empties it before addAll runs, which leaves it empty.
     */
    public void replaceHobbies(List<HobbyInfo> hobbies) {
        this.hobbies.clear();
        this.hobbies.addAll(hobbies);
        notifyDataSetChanged();
    }
}
