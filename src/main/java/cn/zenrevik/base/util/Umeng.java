/*
 * Reports analytics to MobclickAgent. It sends a process-kill notice on app exit and named events
 * for push notifications that are shown or clicked. The two event calls check isSendUmengLog
 * first.
 */
package cn.zenrevik.base.util;

import android.content.Context;

import cn.zenrevik.tingshucar.MainActivity;

import com.umeng.analytics.MobclickAgent;

public class Umeng {
	
	private static String ACTION_CLICK_PUSH_NOTIFICATION_EVENT = "action_click_push_notification_event" ;
	private static String ACTION_SHOW_PUSH_NOTIFICATION_EVENT = "action_push_show_notification_event" ;
	private static boolean isSendUmengLog = true ;
	public static void onAppExit(Context context){
		// The kill notice is sent only while MainActivity.getInstance() is non-null.
		if(MainActivity.getInstance() != null){
			MobclickAgent.onKillProcess(context);
		}
	}
	
	public static void onPushNotificationClickEVENT(Context context){
		// When the flag is false, no event is sent.
		if(!isSendUmengLog){
			return ;
		}
		MobclickAgent.onEvent(context, ACTION_CLICK_PUSH_NOTIFICATION_EVENT);
	}
	
	public static void onPushNotificationShowEVENT(Context context){
		if(!isSendUmengLog){
			return ;
		}
		MobclickAgent.onEvent(context, ACTION_SHOW_PUSH_NOTIFICATION_EVENT);
	}

}
