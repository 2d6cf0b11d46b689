/*
 * About page showing the version, a channel label, links to the protocol pages and a check-update
 * button. onViewCreated sets the button from UpgradeManagerImpl.isDownloading and registers a
 * listener that keeps it in step with later changes. While a download runs the button reads "更新中"
 * and ignores clicks; otherwise it reads "检查更新" and responds. Pressing it calls
 * UpgradeManager.checkUpdateNow, and destroying the view cancels the check. The back icon and back
 * label both pop this fragment.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.zenrevik.base.upgrade.UpgradeManager;
import cn.zenrevik.base.upgrade.UpgradeManagerImpl;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;

public class CheckUpdateFragment extends BaseKuwoFragment implements View.OnClickListener {
    private int retryCount = 0;
    private TextView titleView;

    /**
     * The content layout is chosen by screen orientation when the fragment is constructed, before
     * onCreateView inflates it.
     */
    public CheckUpdateFragment(){
        setTopLayoutRes(R.layout.layout_base_title_top);
        setContentLayoutRes(DeviceUtils.isVertical() ? R.layout.fragment_checkout_update_vertical : R.layout.fragment_checkout_update);
    }

    @Override
    public void onClick(View v) {
        // Maps the clicked link to a page type: user agreement 1, privacy policy 2, author 3. Only
        // these three views get this listener, so the value 0 is not reached from them.
        int type = 0;
        int id = v.getId();
        if (id == R.id.user_agreement) {
            type = 1;
        } else if (id == R.id.priv_policy) {
            type = 2;
        } else if (id == R.id.author) {
            type = 3;
        }
        ProtocolMsgFragment.openFragment("ProtocolMsgFragment", ProtocolMsgFragment.class, type);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops an update check that is still running when the page's views go away.
        UpgradeManager.cancelCheck();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView backIcon = (TextView) view.findViewById(R.id.iv_back);
        TextView backName = (TextView) view.findViewById(R.id.tv_back_name);
        view.findViewById(R.id.author).setOnClickListener(this);
        view.findViewById(R.id.user_agreement).setOnClickListener(this);
        view.findViewById(R.id.priv_policy).setOnClickListener(this);
        backIcon.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.top_back_icon_color));
        if (backIcon!=null) {
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KwFragmentController.getInstance().popFragment();
                }
            });
        }
        if (backName!=null) {
            backName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KwFragmentController.getInstance().popFragment();
                }
            });
        }

        final TextView checkUpdateButton = (TextView) view.findViewById(R.id.check_update);
        checkUpdateButton.setVisibility(View.VISIBLE);
        // The initial look comes from the current download state rather than waiting for a
        // listener callback.
        boolean isUpgrading = UpgradeManagerImpl.isDownloading();
        if (isUpgrading) {
            checkUpdateButton.setText("更新中");
            checkUpdateButton.setBackgroundResource(R.drawable.upgrading_bg);
        } else {
            checkUpdateButton.setText("检查更新");
            checkUpdateButton.setBackgroundResource(R.drawable.bg_simple_white_button);
        }
        // While a download runs the button ignores clicks, so pressing it cannot call
        // checkUpdateNow.
        checkUpdateButton.setClickable(!isUpgrading);
        checkUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeManager.checkUpdateNow();
            }
        });

        // The callback refreshes the same three properties as the initial setup whenever the
        // upgrade manager reports a state.
        UpgradeManagerImpl.setUpdateListener(new UpgradeManagerImpl.CheckUpdateClickListener() {
            @Override
            public void onCheckUpdate(boolean isUpgrading) {
                if (isUpgrading) {
                    checkUpdateButton.setText("更新中");
                    checkUpdateButton.setBackgroundResource(R.drawable.upgrading_bg);
                    checkUpdateButton.setClickable(false);
                } else {
                    checkUpdateButton.setText("检查更新");
                    checkUpdateButton.setBackgroundResource(R.drawable.bg_simple_white_button);
                    checkUpdateButton.setClickable(true);
                }
            }
        });
        String version = DeviceUtils.VERSION_CODE;
        TextView textView = (TextView) view.findViewById(R.id.version);
        textView.setText(version);

        TextView channel = view.findViewById(R.id.channel);
        // The channel label is a fixed string, not read from the device.
        channel.setText("B_acmeauto_vh");

        titleView = (TextView) view.findViewById(R.id.tv_title_name);
        titleView.setText("关于我们");
        titleView.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.text_color));
    }
}
