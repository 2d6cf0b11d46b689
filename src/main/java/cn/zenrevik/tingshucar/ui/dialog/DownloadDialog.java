/*
 * Shows a frameless download dialog with two tabs, batch download and chapter selection, switched
 * by a radio group in its title. onCreateView inflates the layout, shows the batch page at once
 * through the child fragment manager, and installs a listener that swaps the page in
 * frameContainer whenever the checked tab changes. onStart then sizes the window by screen
 * orientation and posts a check of the batch tab. Both pages receive this dialog's own arguments
 * Bundle.
 */
package cn.zenrevik.tingshucar.ui.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.fragment.DownloadDialogBatchFrag;
import cn.zenrevik.tingshucar.ui.fragment.DownloadDialogChapterSelcetFrag;

import com.zenrevik.tskit.core.messagemgr.MessageManager;

public class DownloadDialog extends DialogFragment {

    private RadioGroup titleRadioGroup;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because a DialogFragment's style must be applied before its dialog is
        // created.
        setStyle(STYLE_NO_FRAME, R.style.KwDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is added to the window, so it comes
        // ahead of the inflate.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_with_doanload, container);
        titleRadioGroup = view.findViewById(R.id.ridio_dialog_title);
        //默认显示批量下载
        final FragmentManager fragmentManager = getChildFragmentManager();
        DownloadDialogBatchFrag downloadDialogBatchFrag = new DownloadDialogBatchFrag();
        downloadDialogBatchFrag.setArguments(getArguments());
        FragmentTransaction fft = fragmentManager.beginTransaction();
        fft.replace(R.id.frameContainer, downloadDialogBatchFrag);
        // The commit runs synchronously, so the batch page exists before the view is returned; the
        // state-loss variant avoids an exception if state was already saved.
        fft.commitNowAllowingStateLoss();

        // Any checked id other than the two tabs leaves fragment null, and the current page stays.
        titleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                Fragment fragment = null;
                switch (checkedId) {
                    case R.id.tv_dialog_title:
                        //批量下载
                         fragment = new DownloadDialogBatchFrag();
                        fragment.setArguments(getArguments());//设置参数
                        break;
                    case R.id.tv_dialog_title1:
                        //选集下载
                        fragment = new DownloadDialogChapterSelcetFrag();
                        fragment.setArguments(getArguments());//设置参数
                        break;
                }
                if (fragment != null) {
                    FragmentTransaction fft = fragmentManager.beginTransaction();
                    fft.replace(R.id.frameContainer, fragment);
                    fft.commitNowAllowingStateLoss();
                }

            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        int width = 0;
        int height = 0;
        // Portrait uses a square window, y710 by y710; landscape is y980 wide by y558 high.
        if (DeviceUtils.isVertical()) {
            width = getResources().getDimensionPixelSize(R.dimen.y710);
            height = getResources().getDimensionPixelSize(R.dimen.y710);
        } else {
            width = getResources().getDimensionPixelSize(R.dimen.y980);
            height = getResources().getDimensionPixelSize(R.dimen.y558);
        }
        getDialog().getWindow().setLayout(width, height);
        getDialog().setCanceledOnTouchOutside(true);
        // This runs on every start. If the batch tab was not already checked, the listener fires
        // and the page is replaced with a new batch instance, so returning to the dialog switches
        // it back from chapter selection to batch.
        MessageManager.getInstance().post(new MessageManager.Runner() {
            @Override
            public void call() {
                ((RadioButton)titleRadioGroup.findViewById(R.id.tv_dialog_title)).setChecked(true);
            }
        });
    }
}
