/*
 * Shows one of four text pages (user agreement, privacy policy, rights statement or help), chosen
 * by the int that openFragment stores under "typeInt" in the bundle it hands to
 * KwFragmentController. onViewCreated reads that int, binds the title and message views and calls
 * showContent. showContent sets the title and fills the body from a string resource or from text
 * cached in the Protocol singleton. If that text is not cached, it is fetched when the network is
 * up, and StateUtils shows a network or server error otherwise. onScreenClick, the StateUtils
 * listener callback, runs showContent again as a retry.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.StateUtils;

import com.zenrevik.tskit.mgr.protocol.Protocol;
import com.zenrevik.tskit.utils.NetworkStateUtil;

/**
 * 协议或版权等
 */
public class ProtocolMsgFragment extends BaseKuwoFragment implements StateUtils.OnScreenClickListener, FullScreenFragmentInterface {
    /**
     * Page kind from the "typeInt" argument: 1 user agreement, 2 privacy policy, 3 rights
     * statement, 4 help; any other value leaves the title unset and the body empty.
     */
    private int protocolType = 0;

    private TextView titleText;
    private TextView contentText;

    protected StateUtils stateUtils;

    public ProtocolMsgFragment() {
        setTopLayoutRes(R.layout.layout_base_title_top);
        setContentLayoutRes(R.layout.layout_protocol_content);
    }

    /**
     * Renders cached user-agreement HTML at once, so only a cache miss costs a request. After a
     * successful fetch the text is read back from the Protocol singleton, because the callback
     * argument is only compared against RESULT_SUCCESS.
     */
    private void loadUserProtocol() {
        if (Protocol.getInstance().getUserServiceText() != null) {
            contentText.setText(Html.fromHtml(Protocol.getInstance().getUserServiceText()));
        } else {
            // Offline with no cached text: show the network error and skip the request;
            // onScreenClick can retry later.
            if (!NetworkStateUtil.isConnected()) {
                stateUtils.showNetworkError();
                return;
            }
            Protocol.getInstance().fetchUserService(new Protocol.OnProtocolRequestListener() {
                @Override
                public void onResult(String result) {
                    // Any result other than RESULT_SUCCESS is shown as a server error.
                    if (result.equals(Protocol.RESULT_SUCCESS)) {
                        stateUtils.hideState();
                        contentText.setText(Html.fromHtml(Protocol.getInstance().getUserServiceText()));
                    } else {
                        stateUtils.showServerError();
                    }
                }
            });
        }
    }


    /**
     * Both entry points pass the type under the same "typeInt" key that onViewCreated reads and
     * onSaveInstanceState writes, so a page rebuilt from saved state keeps its kind.
     */
    public static void openFragment(String tagName, Class<? extends BaseKuwoFragment> clazz, int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("typeInt", type);
        KwFragmentController.getInstance().showFragment(tagName, clazz, bundle);

    }

    public static void open(String tagName, Class<? extends BaseKuwoFragment> clazz, int type) {
        openFragment(tagName, clazz, type);
    }

    /**
     * Hides the play control before dispatching on the type. This also runs again from
     * onScreenClick, so each branch must be safe to repeat.
     */
    private void showContent(int id) {
        if (MainActivity.getInstance() != null && MainActivity.getInstance().playController != null) {
            MainActivity.getInstance().playController.setPlayControlVisibility(View.GONE);
        }
        switch (id) {
            case 1:
                titleText.setText("用户协议");
                loadUserProtocol();
                break;
            case 2:
                titleText.setText("隐私政策");
                loadPrivacyPolicy();
                break;
            case 3://权利声明
                titleText.setText("权利声明");
                // The rights statement is a local string resource, so it needs no network and
                // never shows an error state.
                contentText.setText(getString(R.string.user_protocol));
                break;
            case 4://帮助
                titleText.setText("帮助");
                loadHelp();
                break;
        }

    }

    /**
     * Same cache-then-fetch flow as loadUserProtocol, using the privacy-policy text.
     */
    private void loadPrivacyPolicy() {
        if (Protocol.getInstance().getProtocolText() != null) {
            contentText.setText(Html.fromHtml(Protocol.getInstance().getProtocolText()));
        } else {
            if (!NetworkStateUtil.isConnected()) {
                stateUtils.showNetworkError();
                return;
            }
            Protocol.getInstance().fetchProtocolText(new Protocol.OnProtocolRequestListener() {
                @Override
                public void onResult(String result) {
                    if (result.equals(Protocol.RESULT_SUCCESS)) {
                        stateUtils.hideState();
                        contentText.setText(Html.fromHtml(Protocol.getInstance().getProtocolText()));
                    } else {
                        stateUtils.showServerError();
                    }
                }
            });
        }
    }

    /**
     * Same cache-then-fetch flow, using the help text.
     */
    private void loadHelp() {
        if (Protocol.getInstance().getVipHelpMsg() != null) {
            contentText.setText(Html.fromHtml(Protocol.getInstance().getVipHelpMsg()));
        } else {
            if (!NetworkStateUtil.isConnected()) {
                stateUtils.showNetworkError();
                return;
            }
            Protocol.getInstance().fetchVipHelpMsg(new Protocol.OnProtocolRequestListener() {
                @Override
                public void onResult(String result) {
                    if (result.equals(Protocol.RESULT_SUCCESS)) {
                        stateUtils.hideState();
                        contentText.setText(Html.fromHtml(Protocol.getInstance().getVipHelpMsg()));
                    } else {
                        stateUtils.showServerError();
                    }
                }
            });
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Restores the play control that showContent and onResume hid, so the bar comes back when
        // this page leaves the foreground.
        if (MainActivity.getInstance() != null && MainActivity.getInstance().playController != null) {
            MainActivity.getInstance().playController.setPlayControlVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment still receives onResume, so the isHidden check keeps an off-screen
        // page from hiding the bar.
        if (!isHidden() && MainActivity.getInstance() != null && MainActivity.getInstance().playController != null) {
            MainActivity.getInstance().playController.setPlayControlVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = resolveArgs(savedInstanceState);
        // Without arguments, nothing is bound and no content is loaded.
        if (args == null) return;
        protocolType = args.getInt("typeInt");

        stateUtils = new StateUtils(view, this);

        contentText = view.findViewById(R.id.tv_message);
        contentText.setText("");

        View iv_back = view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KwFragmentController.getInstance().popFragment();
            }
        });

        // titleText and contentText must both be bound before showContent runs, because every
        // branch writes to them.
        titleText = view.findViewById(R.id.tv_title_name);
        showContent(protocolType);

    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("typeInt", protocolType);
    }

    @Override
    public void onScreenClick() {
        showContent(protocolType);
    }


}
