/*
 * Background service that posts two kinds of status-bar notifications from a Timer ticking every
 * 10 seconds. Callers start it with an Intent carrying a NotificationMessage. Negative ids control
 * the timer, and other ids add or replace a queued message whose mark is compared with epoch
 * milliseconds. On each tick, checkPushStatus takes the queue head once it is due and leaves its
 * text in mmessage for showNotification. checkEverydayPushStatus triggers a fixed reminder at
 * 12:00 and 18:00.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sydelia.p1317.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

	/**
	 * Static queue of NotificationMessage entries. It is appended in onStart and consumed on the
	 * timer thread, and every service instance shares it; both hold its lock while they use it.
	 */
	static List<NotificationMessage> mMessageList = new ArrayList<NotificationMessage>();
	/**
	 * Static, so the Timer most recently created by onCreate or an id -2 start is the one that id
	 * -3 and onDestroy cancel.
	 */
	private static Timer timer;

	public NotificationService() {
		System.out.println("NotificationService.NotificationService()");
	}

	public NotificationService(Context context) {
	}

	/**
	 * Each kind posts under one fixed id, so a new notification replaces the one already shown.
	 */
	private static final int NOTIFICATION_ID_EVERYDAY = 0x0;
	private static final int NOTIFICATION_ID_COMPLETE_TRAIN = 0x1;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		System.out.println("onCreate()" + mMessageList.size());
		super.onCreate();
		// The first tick runs at once (delay 0), then every 10000 ms on a daemon thread.
		timer = new Timer(true);

		timer.schedule(new TimerTask() {
			public void run() {
				
				if (checkPushStatus()) {
					showNotification();
				}
				if(checkEverydayPushStatus()){
					showEverydayNotification();
				}
			}
		}, 0, 10000);
	}

	public class PushThread implements Runnable {

		public void run() {
			System.out.println("NotificationService.PushThread.run()"
					+ mMessageList.size());
			while (true) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (checkPushStatus()) {
					showNotification();
				}

			}
		}

	}

	/**
	 * Hand-off from checkPushStatus to showNotification; it holds the text of the last message
	 * taken from the queue.
	 */
	String mmessage = "";
	boolean noon_push = false;
	boolean evening_push = false;

	/**
	 * Only the head is tested, and it is removed when its mark is earlier than now. For example,
	 * mark 1000 at time 1500 fires, while mark 2000 waits. At most one message leaves per call, so
	 * two due messages take two ticks.
	 */
	public boolean checkPushStatus() {
		boolean flag = false;

		long currentTime = System.currentTimeMillis();

		synchronized (mMessageList) {
			if (mMessageList.size() > 0) {
				// 只检查列表中的第一条消息
				NotificationMessage nmObj = mMessageList.get(0);
				System.out.println("time:" + nmObj.getMark() + "   "
						+ currentTime);
				if (nmObj.getMark() < currentTime) {
					System.out.println("message:" + nmObj.getMessage());
					mmessage = nmObj.getMessage();
					flag = true;
					mMessageList.remove(0);
				}
			}
		}

		return flag;
	}

	/**
	 * Reads mmessage, so it must follow a true result from checkPushStatus.
	 */
	public void showNotification() {
		
		Notification notification = new Notification(R.drawable.icon, mmessage,
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		// 点击Notification会启动游戏主界面
		Intent it = new Intent(Intent.ACTION_MAIN);
        it.setClassName(this,"org.cocos2dx.cpp.AppActivity");
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Tapping opens AppActivity as the launcher entry; FLAG_ACTIVITY_NEW_TASK is needed to
		// start an activity from a service context.
		PendingIntent pintent = PendingIntent.getActivity(this, 0, it, 0);
		notification.setLatestEventInfo(this, "你的将可以出关了",
				mmessage, pintent);
		// 设置Notification滚动文字提示
		notification.tickerText = "你的将可以出关了";
		// 获取NotificationManager实例
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 发送notification
		mNotificationManager
				.notify(NOTIFICATION_ID_COMPLETE_TRAIN, notification);

	}

	/**
	 * True during seconds 0 to 9 of 12:00 or 18:00 local time, a window as long as the timer
	 * period. For example, 12:00:07 gives true and 12:00:10 gives false.
	 */
	public boolean checkEverydayPushStatus() {
		boolean flag = false;

		Calendar c = Calendar.getInstance();
		int curHour = c.get(Calendar.HOUR_OF_DAY);
		int curMinute = c.get(Calendar.MINUTE);
		int curSecond = c.get(Calendar.SECOND);

		if (curHour == 12 && curMinute == 00 && curSecond >= 0
				&& curSecond < 10) {
			flag = true;
		} else {
			noon_push = false;
		}

		if (curHour == 18 && curMinute == 00 && curSecond >= 0
				&& curSecond < 10) {
			System.out.println("curTime:" + curHour + " " + curMinute + " "
					+ curSecond);
			flag = true;
		}

		return flag;
	}
	
	public void showEverydayNotification(){
		Notification notification = new Notification(R.drawable.icon, "上线吃桃子了",
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		// 点击Notification会启动游戏主界面
		Intent it = new Intent(Intent.ACTION_MAIN);
        it.setClassName(this,"org.cocos2dx.cpp.AppActivity");
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pintent = PendingIntent.getActivity(this, 0, it, 0);
		notification.setLatestEventInfo(this, "上线吃桃子了",
				"免费吃桃子补充精力！", pintent);
		// 设置Notification滚动文字提示
		notification.tickerText = "上线吃桃子了";
		// 获取NotificationManager实例
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 发送notification
		mNotificationManager
				.notify(NOTIFICATION_ID_EVERYDAY, notification);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		System.out.println("onStart()");
		if (null != intent) {
			
			System.out.println("Service OnStart");
			NotificationMessage nm = (NotificationMessage) intent
					.getSerializableExtra("com.ea.product.alpaca.message");
			System.out.println("OnStart message:" + nm.getMessage()
					+ "remain_seconds:" + nm.getMark());
			// Negative ids are commands: -1 does nothing, -2 starts another 10-second timer, and
			// -3 cancels the current one.
			if(nm.getId() == -1){

			}else if(nm.getId() == -2){
				timer = new Timer(true);

				timer.schedule(new TimerTask() {
					public void run() {
						
						if (checkPushStatus()) {
							showNotification();
						}
						if(checkEverydayPushStatus()){
							showEverydayNotification();
						}
					}
				}, 0, 10000);
			}else if(nm.getId() == -3){
				timer.cancel();
			}else synchronized (mMessageList) {
				// Ids act as keys: an entry with the same id is removed first. Resending an id
				// therefore replaces its message, and an empty message just removes it.
				int i, len;
			    System.out.println("traverse:" + mMessageList);
				for(i = 0 ,len=mMessageList.size();i<len;i++){
					NotificationMessage nmObj = mMessageList.get(i);
					System.out.println("traverse mMessageList:" + nmObj.getId());
					if (nmObj.getId() == nm.getId()) {
						System.out.println("remove message:" + nmObj.getId());
						// The break matters because len was taken before the list shrank.
						mMessageList.remove(i);
						break;
					}
				}
				// The message is appended, not sorted by mark, so queue order is arrival order.
				if(!"".equals(nm.getMessage())){
					mMessageList.add(nm);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer so no ticks run after the service is destroyed.
		timer.cancel();
	}

}
