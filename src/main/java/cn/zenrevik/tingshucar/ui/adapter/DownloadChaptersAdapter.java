/*
 * Renders chapter titles for a download picker and styles each row from two lists of position
 * strings: availableIndexes marks rows that can be picked and selectedChapters marks rows that are
 * picked. Positions are matched in decimal string form, so row 4 matches only if a list holds "4".
 * The owner keeps the selection and hands it back through updateSelectedItem for one row or
 * setSelectedChapters for every row. The adapter stores the list references it is given and reads
 * them at each bind.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.tingshucar.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadChaptersAdapter extends BaseKuwoAdapter{

    private List<String> titles;
    /**
     * Holds positions as strings, for example "0", "3", matched against position+"" at bind time.
     */
    private List<String> availableIndexes;//可选择的位置
    /**
     * Starts empty, so no row looks selected until the owner passes a list in.
     */
    private List<String> selectedChapters = new ArrayList<>();
    private Context context;


    public DownloadChaptersAdapter(Context context, List<String> titles, List<String> availableIndexes) {
        this.context = context;
        this.titles = titles;
        this.availableIndexes = availableIndexes;
    }

    public BaseKuwoViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_text_selectchapters, parent, false);
        return new TextTitleViewHolder(view);
    }

    @Override
    public Object getItem(int position) {
        return getIndex(position);
    }

    /**
     * Returns the position itself boxed, so rows are identified by position rather than by any
     * data object.
     */
    public Integer getIndex(int position ){
        return Integer.valueOf(position);
    }

    /**
     * item must be a row position in decimal form; "7" stores newList and rebinds only row 7. Text
     * that is not a number makes parseInt throw NumberFormatException.
     */
    public void updateSelectedItem(String item,List<String> newList){
        this.selectedChapters = newList;
        notifyItemChanged(Integer.parseInt(item));
    }

    /**
     * Both branches store the given list and rebind every row, so the flag does not change the
     * outcome.
     */
    public void setSelectedChapters(boolean isSelectAll, List<String> selectedChapters) {
        if(isSelectAll){
            this.selectedChapters = selectedChapters;
            notifyDataSetChanged();
        }else{
            this.selectedChapters=selectedChapters;
            notifyDataSetChanged();
        }

    }

    @Override
    public int getItemCount() {
        // The row count follows titles alone; the two position lists may be shorter or longer.
        return titles.size();
    }


    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder,position);
        TextTitleViewHolder viewHolder = (TextTitleViewHolder)holder;
        viewHolder.titleView.setText(titles.get(position));
        // Gives three looks: available and selected gets the normal text colour with the selected
        // background; available but unselected gets the normal colour with the plain background;
        // unavailable gets the disabled colour with the plain background, whatever the selection
        // holds.
        if(availableIndexes.contains(position+"")){
            if(selectedChapters.contains(position+"")){
                viewHolder.titleView.setTextColor(ContextCompat.getColor(context,R.color.text_color));
                viewHolder.titleView.setBackgroundResource(R.drawable.shap_white_speed_selcet);
            }else{
                viewHolder.titleView.setTextColor(ContextCompat.getColor(context,R.color.text_color));
                viewHolder.titleView.setBackgroundResource(R.drawable.shap_white_download_dialog);
            }
        }else{
            viewHolder.titleView.setTextColor(ContextCompat.getColor(context,R.color.disable_selected));
            viewHolder.titleView.setBackgroundResource(R.drawable.shap_white_download_dialog);
        }
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup,i);
    }

    public static class TextTitleViewHolder extends BaseKuwoViewHolder{

        private TextView titleView;

        public TextTitleViewHolder(View rootView) {
            super(rootView);
            titleView = (TextView) rootView.findViewById(R.id.tv_title);
        }
    }


}
