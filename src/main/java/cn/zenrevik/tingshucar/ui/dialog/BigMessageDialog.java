/*
 * Shows a fixed-size dialog whose body text depends on type: 1 loads the user-service text, 2 the
 * protocol text and 3 a local string resource. The constructor inflates the layout and immediately
 * calls loadDate, so content starts loading when the dialog is created rather than when it is
 * shown. Texts already held by the Protocol singleton are rendered at once as HTML. Otherwise,
 * when a connection exists, they are fetched and rendered in the callback, and failures reveal a
 * state overlay with an image and a message. Tapping that overlay hides it and runs loadDate
 * again.
 */
package cn.zenrevik.tingshucar.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.mgr.protocol.Protocol;
import com.zenrevik.tskit.utils.NetworkStateUtil;

public class BigMessageDialog extends Dialog {
    private LinearLayout layoutState;// 讲错误状态的布局整个显示
    private ImageView stateBg;// 各个状态的图片
    private TextView stateMsg;// 各个状态默认显示的文字信息
    TextView protocolMsg;// 协议内容显示
    /**
     * Chooses the content in loadDate. Any value other than 1, 2 or 3 leaves the message empty.
     */
    private int type;
    public BigMessageDialog(@NonNull Context context, int type) {
        super(context);
        this.type=type;
        this.setView();
    }

    private void hideState() {
        layoutState.setVisibility(LinearLayout.GONE);
    }

    private void loadDate() {
        switch (type){
            case 1:
                requestUserAuthor();
                break;
            case 2:
                requestProtocol();
                break;
            case 3:
                requestCopyrightStatement();
                break;
        }
    }

    private void requestCopyrightStatement() {
        protocolMsg.setText(getContext().getString(R.string.user_protocol));
    }

    private void requestProtocol() {
        // A cached text skips both the network check and the fetch.
        if (Protocol.getInstance().getProtocolText() != null) {
            protocolMsg.setText(Html.fromHtml(Protocol.getInstance().getProtocolText()));
            return;
        }

        // Without a connection, the network-error state is shown and no request is made. Tapping
        // the overlay runs this check again.
        if (!NetworkStateUtil.isConnected()) {
            showNetError();
            return;
        }

        Protocol.getInstance().fetchProtocolText(new Protocol.OnProtocolRequestListener() {

            @Override
            public void onResult(String result) {
                // Any result other than RESULT_SUCCESS counts as a server error. On success, the
                // text is read back from the singleton rather than taken from result.
                if (result.equals(Protocol.RESULT_SUCCESS)) {
                    hideState();
                    protocolMsg.setText(Html.fromHtml(Protocol.getInstance().getProtocolText()));
                }else {
                    showServerError();
                }
            }
        });
    }

    /**
     * Follows the same cache, connectivity and fetch steps as requestProtocol, but uses
     * getUserServiceText and fetchUserService.
     */
    private void requestUserAuthor() {
        if (Protocol.getInstance().getUserServiceText() != null) {
            protocolMsg.setText(Html.fromHtml(Protocol.getInstance().getUserServiceText()));
            return;
        }

        if (!NetworkStateUtil.isConnected()) {
            showNetError();
            return;
        }

        Protocol.getInstance().fetchUserService(new Protocol.OnProtocolRequestListener() {

            @Override
            public void onResult(String result) {
                if (result.equals(Protocol.RESULT_SUCCESS)) {
                    hideState();
                    protocolMsg.setText(Html.fromHtml(Protocol.getInstance().getUserServiceText()));
                }else {
                    showServerError();
                }
            }
        });
    }


        private void setView() {
        Context context = getContext();
        View contentView = View.inflate(context, R.layout.dialog_big_message,
                                        null);
        layoutState = contentView
                .findViewById(R.id.dialog_state);

        layoutState.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                layoutState.setVisibility(LinearLayout.GONE);
                loadDate();
            }
        });



        stateBg = contentView
                .findViewById(R.id.state_bg);


        stateMsg = contentView
                .findViewById(R.id.state_name);


        protocolMsg = contentView
                .findViewById(R.id.tv_message);
        // Starts blank so nothing appears until loadDate fills it or the state overlay is shown.
        protocolMsg.setText("");
        // The transparent window background lets the inflated layout's own background define what
        // is visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        int width =  context.getResources().getDimensionPixelSize(R.dimen.x720);
        int height =  context.getResources().getDimensionPixelSize(R.dimen.y500);
        // The dialog size comes from the x720 and y500 dimension resources, not from the content.
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
        // Must come after the view lookups above, because every load path writes to protocolMsg or
        // to the state views.
        loadDate();
    }
    private void showEmpty() {
        layoutState.setVisibility(LinearLayout.VISIBLE);
        stateBg.setImageResource(R.drawable.data_empty);
        stateMsg.setText(R.string.nodata_error_tip);

    }

    private void showNetError() {
        layoutState.setVisibility(LinearLayout.VISIBLE);
        stateBg.setImageResource(R.drawable.network_error_tip);
        stateMsg.setText(R.string.network_error_tip);

    }
    private void showServerError() {
        layoutState.setVisibility(LinearLayout.VISIBLE);
        stateBg.setImageResource(R.drawable.server_errortip);
        stateMsg.setText(R.string.server_error_tip);

    }
}
