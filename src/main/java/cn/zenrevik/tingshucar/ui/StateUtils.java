/*
 * Switches a screen between content, loading, empty and error looks using a state layout of image
 * and text, an optional load-more footer, and a progress dialog created on first use. Each show
 * method also shows or dismisses the dialog and sets whether the state layout is clickable; only
 * the network and server error states make it clickable. Tapping the layout hides the state and
 * calls OnScreenClickListener.onScreenClick. The show and hide methods dereference stateLayout,
 * stateImageView and stateTextView without checks, so the given view must contain them.
 */
package cn.zenrevik.tingshucar.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.uilib.KwProgressDialog;
import cn.zenrevik.tingshucar.R;

public class StateUtils {
    /**
     * Taken from the view and used to build the dialog and read its message string.
     */
    private Context context;
    private View loadMoreLayout;
    private ImageView pullLoadingView;
    private View stateLayout;
    private ImageView stateImageView;
    private TextView stateTextView;

    private KwProgressDialog progressDialog;

    public StateUtils(View view, final OnScreenClickListener listener) {
        this.context = view.getContext();
        this.stateLayout = view.findViewById(R.id.layout_state);
        this.stateImageView = (ImageView) view.findViewById(R.id.iv_state);
        // The state text is looked up under the id tv_name.
        this.stateTextView = (TextView) view.findViewById(R.id.tv_name);
        this.loadMoreLayout = view.findViewById(R.id.layout_load_more);
        this.pullLoadingView = (ImageView) view.findViewById(R.id.iv_pull_loading);
        if (this.stateLayout != null) {
            this.stateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener a tap does nothing, not even hide the state.
                    if (listener != null) {
                        // Hiding comes before the callback, so the listener can show a new state
                        // without this one being cleared afterwards.
                        StateUtils.this.hideState();
                        listener.onScreenClick();
                    }
                }
            });
        }
    }

    private void showProgressDialog() {
        if (this.context == null) {
            return;
        }
        // The dialog is built once and reused; it cannot be cancelled by touching outside it.
        if (this.progressDialog == null) {
            this.progressDialog = new KwProgressDialog(this.context);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setProgressStyle(1);
        }
        // The message is set and shown only when the dialog is not already up, so repeated calls
        // stay harmless.
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.setMessage(this.context.getString(R.string.alert_loading));
            this.progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public void hideState() {
        this.stateLayout.setVisibility(View.GONE);
        dismissProgressDialog();
    }

    /**
     * Works like showNoData but shows the caller's text instead of the fixed no-data tip.
     */
    public void showEmptyState(String tip) {
        hideLoadMore();
        dismissProgressDialog();
        this.stateLayout.setClickable(false);
        this.stateLayout.setVisibility(View.VISIBLE);
        this.stateImageView.setVisibility(View.VISIBLE);
        this.stateImageView.setImageResource(R.drawable.empty_data);
        this.stateTextView.setText(tip);
    }

    public void hideLoadMore() {
        if (this.loadMoreLayout != null) {
            this.loadMoreLayout.setVisibility(View.GONE);
        }
        dismissProgressDialog();
    }

    public void showNoData() {
        hideLoadMore();
        dismissProgressDialog();
        this.stateLayout.setClickable(false);
        this.stateLayout.setVisibility(View.VISIBLE);
        this.stateImageView.setVisibility(View.VISIBLE);
        this.stateImageView.setImageResource(R.drawable.empty_data);
        this.stateTextView.setText(R.string.nodata_error_tip);
    }

    public void showLoading() {
        showProgressDialog();
        // The state layout is hidden while loading, since the dialog alone signals progress.
        this.stateLayout.setClickable(false);
        this.stateLayout.setVisibility(View.GONE);
    }

    public void showNetworkError() {
        dismissProgressDialog();
        // Made clickable so a tap on the error reaches the listener.
        this.stateLayout.setClickable(true);
        this.stateLayout.setVisibility(View.VISIBLE);
        this.stateImageView.setVisibility(View.VISIBLE);
        this.stateImageView.setImageResource(R.drawable.network_error_tip);
        this.stateTextView.setText(R.string.network_error_tip);
    }

    public void showServerError() {
        dismissProgressDialog();
        // Clickable for the same tap handling as the network error.
        this.stateLayout.setClickable(true);
        this.stateLayout.setVisibility(View.VISIBLE);
        this.stateImageView.setVisibility(View.VISIBLE);
        this.stateImageView.setImageResource(R.drawable.server_errortip);
        this.stateTextView.setText(R.string.server_error_tip);
    }

    public interface OnScreenClickListener {
        void onScreenClick();
    }
}
