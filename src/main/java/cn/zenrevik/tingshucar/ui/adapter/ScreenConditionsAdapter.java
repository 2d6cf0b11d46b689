/*
 * Lists filter rows in a dialog, one row per classify filter, each shown in a LabelsView whose
 * first label is the category name and whose other labels are its values. setFilters stores the
 * filters and each row's selection and works out how many lines each row's values need, four per
 * line in portrait and six in landscape. Binding sets the labels, caps the row's lines and height
 * at that count, restores the row's selection and reports label clicks as a row index and a label
 * index.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.view.LabelsView;

import com.zenrevik.tskit.open.bean.ClassifyFilterBean;
import com.zenrevik.tskit.open.bean.FilterValuesBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 筛选条件adapter
 *
 * classifyFilters官方的分类标签，每一行显示分类名和它的可选标签
 **/

public class ScreenConditionsAdapter extends BaseKuwoAdapter {


    private Context context;
    /**
     * Null until setFilters; getItem and getItemCount need it to be set.
     */
    private List<ClassifyFilterBean> classifyFilters;

    public ScreenConditionsAdapter(Context context) {
        Log.e("kuwolog", "ScreenConditionsAdapter");
        this.context = context;
    }

    /**
     * Label index 0 is the category name and value i is at index i + 1; click callbacks and
     * selection use these indexes. Returns an empty list when no filters are set.
     */
    private List<String> getLabels(int position) {
        List<String> labels = new ArrayList<>();

        if (classifyFilters != null && classifyFilters.size() > 0) {
            labels.add(classifyFilters.get(position).name);
            for (int i = 0; i < classifyFilters.get(position).values.size(); i++) {
                FilterValuesBean filterValuesBean = classifyFilters.get(position).values.get(i);
                labels.add(filterValuesBean.name);
                Log.e("kuwolog", "filterValuesBean.name" + filterValuesBean.name);

            }
        }
        return labels;
    }

    public BaseKuwoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_screen_item, parent, false);
        return new ScreenConditionsAdapter.ScreenViewHolder(view);
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * One entry per filter row: a label index to select, or a negative value for no selection.
     */
    private List<Integer> selectedPositions;
    /**
     * Line count for each filter row, in the same order as classifyFilters.
     */
    private List<Integer> valueRows;

    /**
     * Lines are found by ceiling division over value counts only, leaving out the name label.
     * Example: 13 values in landscape give 13 / 6 = 2, plus 1 for the remainder, so 3 lines; 12
     * values give exactly 2. A row with no values gives 0.
     */
    public void setFilters(List<ClassifyFilterBean> filters, List<Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;

        this.classifyFilters = filters;
        int screenCps = 6;
        if (DeviceUtils.isVertical()) {
            screenCps = 4;
        } else {
            screenCps = 6;
        }
        valueRows = new ArrayList<>(filters.size());
        for (ClassifyFilterBean item : filters) {
            int values = item.values.size();
            int rows = (values / screenCps) + (values % screenCps > 0 ? 1 : 0);
            valueRows.add(rows);
        }
        notifyDataSetChanged();
    }


    @Override
    public Object getItem(int position) {
        return classifyFilters.get(position);
    }

    @Override
    public int getItemCount() {
        return classifyFilters.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        Log.e("kuwolog", "onBindViewHolder");
        final ScreenConditionsAdapter.ScreenViewHolder screenViewHolder = (ScreenConditionsAdapter.ScreenViewHolder) holder;
        screenViewHolder.labelsView.setLabels(getLabels(position));
        screenViewHolder.setRowLimit(valueRows.get(position));
        // Each bind installs a listener that captures this row's position, so the callback reports
        // the row the holder is bound to now.
        screenViewHolder.labelsView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView label, Object data, int position1) {
                if (onLabelClickListener != null) {
                    onLabelClickListener.onClick(position, position1);
                }
            }
        });

        // When selections are given, the list needs an entry for every row. A non-negative entry
        // goes to setSelect and a negative one leads to setUnSelect(-1); an empty or null list
        // leaves the labels as they are.
        if (selectedPositions!=null&&selectedPositions.size()>0){
            if (selectedPositions.get(position)>=0){
                screenViewHolder.labelsView.setSelect(selectedPositions.get(position));
            }else {
                screenViewHolder.labelsView.setUnSelect(-1);
            }
        }

    }

    public OnLableClick onLabelClickListener;

    public void setOnLableClickListener(OnLableClick lableClickListener) {
        this.onLabelClickListener = lableClickListener;
    }

    public interface OnLableClick {
        /**
         * 单个标签点击监听
         *
         * @param parent   条件所在的行位置
         * @param position 标签位置
         */
        void onClick(int parent, int position);
    }


    public static class ScreenViewHolder extends BaseKuwoViewHolder {
        private LabelsView labelsView;

        public ScreenViewHolder(View itemView) {
            super(itemView);
            labelsView = (LabelsView) itemView.findViewById(R.id.lable_type);
        }

        /**
         * Turns on collapsing, caps the lines and sets the height to lines times y80, so 3 lines
         * take 3 * y80 and 0 lines give zero height.
         */
        public void setRowLimit(int rowLimit) {
            labelsView.setRetract(true);
            labelsView.setMaxLines(rowLimit);

            ViewGroup.LayoutParams lp = labelsView.getLayoutParams();
            lp.height= rowLimit*itemView.getContext().getResources().getDimensionPixelSize(R.dimen.y80);
            labelsView.setLayoutParams(lp);
        }
    }


}
