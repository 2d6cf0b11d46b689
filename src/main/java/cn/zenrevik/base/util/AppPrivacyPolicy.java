/*
 * Shows a one-time consent dialog at first launch and stores the user's agreement under the
 * "appconfig" group in ConfMgr. showInitPrivacyIfNeed skips the dialog after destroy, while one is
 * already showing, once agreement is stored, or when a login_uid other than "0" exists, in which
 * case it stores agreement silently. Static flags tie the calls together:
 * sIsInitPrivacyDialogShowing blocks a second dialog, isDialogShow is read by callers and cleared
 * on dismiss, and sListener receives the agree or disagree outcome. The two links in the content
 * text close the dialog and open the protocol page.
 */
package cn.zenrevik.base.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.base.permission.Util;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.fragment.ProtocolMsgFragment;

import com.zenrevik.tskit.config.ConfMgr;

public class AppPrivacyPolicy {
    private static boolean isDestroy;
    public static boolean isDialogShow;
    private static boolean sIsInitPrivacyDialogShowing;
    private static OnInitPrivacyPolicyAgreeListener sListener;

    /**
     * Dialog whose dismiss() does nothing until setCanDismiss(true) is called, so only code that
     * re-enables it first can close it.
     */
    private static class ControlDismissDialog extends Dialog {
        private boolean canDismiss = true;

        public ControlDismissDialog(Context context, int themeResId) {
            super(context, themeResId);
            View contentView = View.inflate(context, R.layout.layout_app_init_privacy_dialog, null);
            int width = context.getResources().getDimensionPixelSize(R.dimen.x600);
            int height = context.getResources().getDimensionPixelSize(R.dimen.x480);
            // The content view gets a fixed size taken from dimension resources, not the theme's
            // default dialog size.
            setContentView(contentView, new ViewGroup.LayoutParams(width, height));
        }

        public void dismiss() {
            // When dismissal is blocked the dialog stays visible and its dismiss listener does not
            // fire.
            if (this.canDismiss) {
                super.dismiss();
            }
        }

        public void setCanDismiss(boolean canDismiss) {
            this.canDismiss = canDismiss;
        }
    }

    public interface OnInitPrivacyPolicyAgreeListener {
        void onAgree();

        void onDisAgree();
    }

    /**
     * Base for the two policy links: fixed colour with no underline. Its own onClick does nothing,
     * and the subclasses below override it.
     */
    private static class TextViewURLSpan extends ClickableSpan {

        public void onClick(@NonNull View view) {
        }

        public void updateDrawState(@NonNull TextPaint textPaint) {
            textPaint.setColor(Color.parseColor("#FF598ECD"));
            textPaint.setUnderlineText(false);
        }
    }

    /**
     * After this call, showInitPrivacyIfNeed returns false for the rest of the process, because
     * nothing shown here resets isDestroy.
     */
    public static void destroy() {
        isDestroy = true;
        sListener = null;
    }

    public static boolean isInitPrivacyPolicyAgreed() {
        return ConfMgr.getBooleanValue("appconfig", "app_init_privacy_agreed", false);
    }

    public static boolean isLoginPolicyAgreed() {
        return ConfMgr.getBooleanValue("appconfig", "app_login_privacy_agreed", false);
    }

    public static void saveInitPrivacyPolicyAgreed() {
        // Writes true to the same key that isInitPrivacyPolicyAgreed reads, so later calls skip
        // the dialog.
        ConfMgr.setBooleanValue("appconfig", "app_init_privacy_agreed", true, false);
    }

    public static void saveLoginPolicyAgreed() {
        ConfMgr.setBooleanValue("appconfig", "app_login_privacy_agreed", true, false);
    }

    /**
     * Returns true only if the dialog is actually showing. A false result means the listener will
     * not be called, so the caller must continue on its own.
     */
    public static boolean showInitPrivacyIfNeed(Context context, OnInitPrivacyPolicyAgreeListener onInitPrivacyPolicyAgreeListener) {
        if (isDestroy || sIsInitPrivacyDialogShowing || isInitPrivacyPolicyAgreed()) {
            return false;
        }
        // A logged-in user, meaning login_uid is not the default "0", counts as having agreed, and
        // the flag is stored.
        if (!"0".equals(ConfMgr.getStringValue("", "login_uid", "0"))) {
            saveInitPrivacyPolicyAgreed();
            return false;
        }
        // The listener is kept in a static field that the button handlers read when clicked;
        // destroy() can clear it, hence the null checks.
        sListener = onInitPrivacyPolicyAgreeListener;
        sIsInitPrivacyDialogShowing = true;
        ControlDismissDialog controlDismissDialog = new ControlDismissDialog(context, R.style.KwDialog);
        controlDismissDialog.setOnDismissListener(dialogInterface -> isDialogShow = false);
        // Blocks every dismiss path until a button or link re-enables it. With the cancel settings
        // below, the back key and outside taps do nothing.
        controlDismissDialog.setCanDismiss(false);
        TextView titleView = (TextView) controlDismissDialog.findViewById(R.id.tv_title);
        TextView contentView = (TextView) controlDismissDialog.findViewById(R.id.tv_content);
        controlDismissDialog.findViewById(R.id.tv_ok).setOnClickListener((View.OnClickListener) view -> {
            Util.assertTrue(sListener != null);
            sIsInitPrivacyDialogShowing = false;
            controlDismissDialog.setCanDismiss(true);
            controlDismissDialog.dismiss();
            // Agreement is stored before onAgree runs, so the listener already sees
            // isInitPrivacyPolicyAgreed() as true.
            saveInitPrivacyPolicyAgreed();
            if (sListener != null) {
                sListener.onAgree();
            }
        });
        // Disagreeing leaves the dialog open and the flags unchanged; only the listener reacts.
        controlDismissDialog.findViewById(R.id.tv_disagree).setOnClickListener((View.OnClickListener) view -> {
            if (sListener != null) {
                sListener.onDisAgree();
            }
        });
        titleView.setText(R.string.app_privacy_policy_init_title);
        String policyName = context.getString(R.string.app_privacy_policy_kw_policy);
        // Link taps close the dialog without storing agreement and clear the showing flag, so a
        // later call can show the dialog again. The policy link passes 1 and the privacy link
        // passes 2.
        TextViewURLSpan policySpan = new TextViewURLSpan() {
            public void onClick(@NonNull View view) {
                AppPrivacyPolicy.sIsInitPrivacyDialogShowing = false;
                controlDismissDialog.setCanDismiss(true);
                controlDismissDialog.dismiss();
                ProtocolMsgFragment.open("ProtocolMsgFragment", ProtocolMsgFragment.class, 1);
            }
        };
        ((TextView) controlDismissDialog.findViewById(R.id.tv_agree_tips)).setText(R.string.app_privacy_policy_tips);
        String privacyName = context.getString(R.string.app_privacy_policy_user_privacy);
        TextViewURLSpan privacySpan = new TextViewURLSpan() {
            public void onClick(@NonNull View view) {
                AppPrivacyPolicy.sIsInitPrivacyDialogShowing = false;
                controlDismissDialog.setCanDismiss(true);
                controlDismissDialog.dismiss();
                ProtocolMsgFragment.open("ProtocolMsgFragment", ProtocolMsgFragment.class, 2);
            }
        };
        String contentText = context.getString(R.string.app_privacy_policy_init_content, policyName, privacyName);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(contentText);
        // Each span covers the first place its name appears in the formatted text. For example, a
        // name of length 4 found at index 10 gets the span [10, 14). Both names must appear in the
        // formatted string.
        int indexOf = contentText.indexOf(policyName);
        spannableStringBuilder.setSpan(policySpan, indexOf, policyName.length() + indexOf, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int indexOf2 = contentText.indexOf(privacyName);
        spannableStringBuilder.setSpan(privacySpan, indexOf2, privacyName.length() + indexOf2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.setText(spannableStringBuilder);
        // Without LinkMovementMethod, taps would not reach the ClickableSpan onClick handlers.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        controlDismissDialog.setCanceledOnTouchOutside(false);
        controlDismissDialog.setCancelable(false);
        controlDismissDialog.show();
        // Set after show(); the dismiss listener sets it back to false.
        isDialogShow = true;
        return controlDismissDialog.isShowing();
    }
}
