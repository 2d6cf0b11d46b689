/*
 * Base adapter that turns row taps into position callbacks. Each bind stores the row's position as
 * the item view's tag and attaches one shared listener, which parses the tag back and calls the
 * registered OnItemClickListener.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseKuwoAdapter extends RecyclerView.Adapter<BaseKuwoAdapter.BaseKuwoViewHolder> {

	private OnItemClickListener listener;

	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listener != null) {
				int pos = -1;
				try {
					// A missing tag becomes the string "null" and a non-numeric tag fails to
					// parse. Either way pos stays -1 and no callback fires.
					pos = Integer.parseInt("" + v.getTag());
				} catch (NumberFormatException e) {
				}
				if (pos >= 0) {
					listener.onItemClick(BaseKuwoAdapter.this, pos);
				}
			}
		}
	};

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public abstract Object getItem(int index);

	public interface OnItemClickListener {

		public void onItemClick(BaseKuwoAdapter adapter, int position);
	}

	public static class BaseKuwoViewHolder extends RecyclerView.ViewHolder {
		public BaseKuwoViewHolder(View convertView) {
			super(convertView);
		}
	}

	@Override
	public int getItemCount() {
		return 0;
	}

	@Override
	public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
		// The tag is the position at bind time, so it stays correct only while the list is rebound
		// after each change.
		holder.itemView.setTag(position);
		holder.itemView.setOnClickListener(itemClickListener);
	}
}
