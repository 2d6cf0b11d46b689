/*
 * Shows toast messages with a custom layout, most of them gated on App.isDebugFlag(). showToast
 * and the resource-id overload show only when the flag is set. showNoVipToast shows only when it
 * is clear, forcing the toast past the gate. The two asynchronous helpers hand their work to
 * MessageManager.asyncRun. showSpecialToast keeps at most one custom toast in mToast and cancels
 * the old one before showing a new one.
 */
package cn.zenrevik.base.util;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenrevik.base.App;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.core.messagemgr.MessageManager;

public class ToastUtils {

	/**
	 * Holds the last custom toast, so the next one or cancleToast can cancel it.
	 */
	private static Toast mToast;

	public static void cancleToast() {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
	}
	
	/**
	 * 显示打印测试
	 */
	public static void showNormal(String contents, int duration) {
		Toast.makeText(App.getInstance().getApplicationContext(), contents, duration).show();
	}

	/**
	 * 无权限播放
	 */
	public static void showNoVipToast() {
		if (App.isDebugFlag()) {
			return;
		}

		MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
			@Override
			public void call() {
				// forceToast is true, so the debug gate in showSpecialToast does not hide this
				// message.
				showSpecialToast(App.getInstance().getString(R.string.pay_toast), true);
			}

		});
	}

	/**
	 * 显示打印测试
	 */
	public static void showToast(final String content) {
		if (!App.isDebugFlag()) {
			return;
		}

		MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
			@Override
			public void call() {
				showSpecialToast(content, false);
			}

		});
	}
	
	/**
	 * 界面资源来打印提示信息
	 * 
	 * @param resId
	 *            打印的内容资源id
	 */
	public static void showSpecialToast(int resId) {
		String content = App.getInstance().getString(resId);
		// An empty resource string shows nothing. Other strings pass forceToast false, so they
		// appear only when the debug flag is set.
		if (!TextUtils.isEmpty(content)) {
			showSpecialToast(content, false);
		}
	}
	
	/**
	 * 自定义的toast
	 * 
	 * @param contents
	 *            打印的内容
	 */
	public static void showSpecialToast(String contents, boolean forceToast) {
		// The toast shows if the flag is set or forceToast is true; it is skipped only when both
		// are false.
		if (!App.isDebugFlag() && !forceToast) {
			return;
		}
		
		// Cancels the previous toast so messages replace each other instead of queuing.
		cancleToast();
		View view = View.inflate(App.getInstance().getApplicationContext(), R.layout.toast_tips, null);
		
		mToast = new Toast(App.getInstance().getApplicationContext());
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.setView(view);
		// Bottom-centred, lifted by the y132 dimension resource converted to pixels.
		mToast.setGravity(Gravity.BOTTOM, 0,
				(int) App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.y132));

		TextView tv = (TextView) mToast.getView().findViewById(R.id.tv_toast_tips);
		tv.setText(contents);
		tv.setVisibility(View.VISIBLE);
		mToast.show();
	}

}
