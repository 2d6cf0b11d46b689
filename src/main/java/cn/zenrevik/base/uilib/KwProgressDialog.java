/*
 * Progress dialog that shows a loading animation and a message from its own layout. show starts
 * the animation after the dialog is created, and cancel and dismiss stop it. Both show and dismiss
 * do nothing when the context is null or is a finishing Activity. setMessage can be called before
 * or after creation, because onCreate applies any stored text.
 */
package cn.zenrevik.base.uilib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.log.LogMgr;

public class KwProgressDialog extends ProgressDialog {
    public static final int DEFAULT_THEME = 1;
    private LoadingView mLoadingView;
    private TextView mLoadingText;
    private View mBackground;
    private CharSequence messageText;
    /**
     * Used by show and dismiss to check that the owning Activity is still alive.
     */
    private Context mContext;

    private boolean isImmersive;
    private boolean forceImmersive;

    public KwProgressDialog(Context context) {
        super(context);
        mContext = context;
    }

    public KwProgressDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }


    /**
     * The null check matters because mLoadingView exists only after onCreate; the running check
     * keeps a second show from restarting the animation.
     */
    private void startAnim() {
        if (mLoadingView != null && !mLoadingView.isRunning())
            mLoadingView.startAnimation();
    }

    /**
     * The running check happens now, but endAnimation is deferred through MessageManager's post
     * instead of running inline.
     */
    private void stopAnim() {
        if (mLoadingView != null && mLoadingView.isRunning()) {
            MessageManager.getInstance().post(new MessageManager.Runner() {
                @Override
                public void call() {
                    mLoadingView.endAnimation();
                }
            });
        }
    }

    private void updateImmersiveStatus() {

    }


    @Override
    public void cancel() {
        // The animation is stopped even when the dialog is not showing; super.cancel is called
        // only while it is visible.
        stopAnim();
        if (isShowing()) {
            super.cancel();
        }
    }

    @Override
    public void dismiss() {
        // stopAnim runs before the Activity check, so the animation is stopped even when the
        // dismiss itself is skipped.
        stopAnim();
        if (mContext == null
                || (mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
            LogMgr.e("Dialog", "is your activity running ?");
            return;
        }

        // Any exception from the platform dismiss is swallowed, so callers never see it fail.
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    public void forceImmersiveStatus(boolean immersive) {
        // Both values are stored; forceImmersive records that a caller set the mode explicitly.
        isImmersive = immersive;
        forceImmersive = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain lv_loading, tv_message and rl_background, because the lookups
        // below cast them without checks.
        setContentView(R.layout.kw_dialog_progress);
        if (getWindow() != null) {
            // A transparent window background lets the layout's own background show in place of
            // the default dialog frame.
            getWindow().setBackgroundDrawableResource(R.color.kw_common_cl_transparent);
        }
        mLoadingView = (LoadingView) findViewById(R.id.lv_loading);
        mLoadingText = (TextView) findViewById(R.id.tv_message);
        mBackground = findViewById(R.id.rl_background);
        // A message stored before creation is applied here. Later calls update the view directly.
        if (!TextUtils.isEmpty(messageText)) {
            mLoadingText.setText(messageText);
        }
        updateImmersiveStatus();
    }

    @Override
    public void setMessage(CharSequence message) {
        // Stores the text and, once the view exists, shows it right away.
        messageText = message;
        // Before onCreate the view is still null, so only the stored text is kept.
        if (mLoadingText != null) {
            mLoadingText.setText(message);
        }
    }

    @Override
    public void show() {
        if (mContext == null
                || (mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
            LogMgr.e("Dialog", "is your activity running ?");
            return;
        }
        // The first super.show runs onCreate, which creates mLoadingView, so startAnim must come
        // after it to find the view.
        super.show();
        startAnim();
    }
}
