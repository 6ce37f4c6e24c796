/*
 * Posts local notifications and schedules them as a chain of exact alarms. The almOn overloads
 * fill in missing titles (the app label) and repeat=false, and all lead to the Context version.
 * That version checks the array lengths, reads the index from preference "MESSAGE_COUNT", and sets
 * one wake-up alarm at now plus delay[index]. The alarm starts NotificationIntentService with the
 * arrays as extras. The service posts through localNotificationSet, which always uses
 * NOTIFICATION_ID so that a new notification replaces the shown one.
 */
package syronor.support.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.widget.Toast;

import java.util.Locale;

public class localNotification {

	/**
	 * Shared by every notification posted here, so each new one replaces the previous one.
	 */
	public final static int NOTIFICATION_ID = 1;
	private final static String NOMAL_TYPE = "type";

	public static void createNotificationChanel(Context context) {
		// Channels exist only from API 26. Creating a channel again with the same id does not add
		// a duplicate.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			String channel_id = getChanelid(context);
			String channel_name = getChanelName();
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setLightColor(Color.WHITE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private static String getChanelName() {
		Locale locale= Locale.getDefault();
		// getLanguage gives a bare code such as "ja"; only Japanese gets the Japanese channel
		// name.
		String strLanguage = locale.getLanguage();
		String channel_name = "Notification";
		if(strLanguage.indexOf("ja") != -1) channel_name = "通知";
		return channel_name;
	}

	public static String getChanelid(Context context) {
		// The id is derived from the package name, so it is the same on every call, as the channel
		// and the builder require.
		return context.getApplicationContext().getPackageName() + ".notification";
	}

	///// アプリ名取得
	private static String getAppName(Activity activity) {
		// Stays empty if the lookup or the String cast fails.
		String appName = "";
		Context baseContext = activity.getApplicationContext();
		PackageManager pm = activity.getApplicationContext().getPackageManager();
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(baseContext.getPackageName(), PackageManager.GET_META_DATA);
			appName = (String) appInfo.loadLabel(pm);
		}
		catch(Exception e){
		}
		return appName;
	}

	public static void localNotificationSet(Activity activity, String message){
		localNotificationSet(activity, getAppName(activity), message);
	}

	public static void localNotificationSet(Activity activity, String title, String message)
	{
		localNotificationSet(activity.getApplicationContext(), title, message);
	}

	public static void localNotificationSet(IntentService act,String title, String message){
		localNotificationSet(act.getApplicationContext(), title, message);
	}

	/**
	 * The manifest meta-data "PlayMainActivity" must name a loadable activity class. Otherwise
	 * this returns without posting anything. The icon falls back to the app icon when the meta-data
	 * names none.
	 */
	public static void localNotificationSet(Context context, String title, String message)
	{
		PackageManager pm = context.getPackageManager();
		String activity = "";
		int resID = 0;

		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data; that exception is caught
			// here as well.
			activity = appInfo.metaData.getString("PlayMainActivity");
		}catch (Exception e){
			return;
		}

		Class<?> subActivityClass;

		try {
			// initialize=false only resolves the class and does not run its static initialisers.
			subActivityClass = Class.forName(activity, false, context.getClassLoader());
		}catch (Exception e){
			return;
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The Firebase default-icon meta-data is reused when present; getInt falls back to the
			// app icon when the key is absent.
			resID = appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon", context.getApplicationInfo().icon);
		}catch (Exception e){
			// デフォルト
			resID = context.getApplicationInfo().icon;
		}

		// decodeResource returns null when the resource cannot be decoded as a bitmap.
		Bitmap largeBitmap =  BitmapFactory.decodeResource(context.getResources(), resID);
		// Tapping the notification opens the class named by PlayMainActivity.
		PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 10, new Intent(context, subActivityClass), 0);

		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// From API 26 the builder needs a channel id, so the channel is created first.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			createNotificationChanel(context);
			Notification notification = new Notification.Builder(context, getChanelid(context.getApplicationContext()))
					.setSmallIcon(resID)
					.setContentTitle(title)
					.setLargeIcon(largeBitmap)
					.setContentText(message)
					.build();

			// AUTO_CANCEL removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.contentIntent = activityPendingIntent;

			mNM.notify(NOTIFICATION_ID, notification);
		} else {
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(resID)
					.setContentTitle(title)
					.setLargeIcon(largeBitmap)
					.setContentText(message)
					.build();

			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.contentIntent = activityPendingIntent;

			mNM.notify(NOTIFICATION_ID, notification);
		}
	}

	public static void almOn(Activity activity, String message, long delay)
	{
		almOn(activity,new String[]{getAppName(activity)},new String[]{message}, new long[]{delay});
	}

	public static void almOn(Activity activity, String title, String message, long delay)
	{
		almOn(activity, new String[]{title}, new String[]{message}, new long[]{delay});
	}

	public static void almOn(Activity activity, String[] message, long[] delay)
	{
		String appName = getAppName(activity);
		// Every message gets the app label as its title.
		String[] title = new String[message.length];
		for(int i = 0; i < message.length; i++){
			title[i] = appName;
		}
		almOn(activity, title, message, delay);
	}

	public static void almOn(Activity activity, String[] title, String[] message, long[] delay)
	{
		// Activity callers never request repeat; only the IntentService and Context overloads pass
		// it.
		almOn(activity.getApplicationContext(), title, message, delay, false);
	}

	public static void almOn(IntentService act, String[] title, String[] message, long[] delay, boolean repeat)
	{
		almOn(act.getApplicationContext(), title, message, delay, repeat);
	}

	public static void almOn(Context context, String[] title, String[] message, long[] delay, boolean repeat)
	{
		// One index picks the title, message and delay together, so the lengths must match. A
		// mismatch only shows a toast and schedules nothing.
		if(message.length != title.length || message.length != delay.length){
			Toast.makeText(context, "notification title or message or delay error", Toast.LENGTH_LONG).show();
			return;
		}
		// A stored index past the end, such as 3 after a three-entry chain, restarts at 0 and is
		// saved.
		int count = loadAlmCnt(context);
		if(count >= delay.length){
			count = 0;
			saveAlmCnt(context, 0);
		}
		// Delays are offsets in milliseconds from the wall clock. Example: index 1 with delay
		// {60000, 3600000} fires one hour from now.
		long currentTimeMillis = System.currentTimeMillis();
		AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// API 23 and above use setExactAndAllowWhileIdle so the alarm fires in Doze. API 19 to 22
		// use setExact because set may be deferred there. Older versions use set, which is still
		// exact.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, currentTimeMillis + delay[count], getPendingAlm(context, title, message, delay, repeat));
		}else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, currentTimeMillis + delay[count], getPendingAlm(context, title, message, delay, repeat));
			}else{
				alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis + delay[count], getPendingAlm(context, title, message, delay, repeat));
			}
		}
	}

	public static void almOff(Activity activity)
	{
		AlarmManager alarm = (AlarmManager) activity.getApplication().getSystemService(Context.ALARM_SERVICE);
		// PendingIntent matching ignores extras, so this intent without extras matches the
		// scheduled one with request code 0. The stored index is not reset.
		alarm.cancel(getPendingAlm(activity.getApplicationContext()));
	}

	public static int loadAlmCnt(Context context)
	{
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("SYRONOR_FCM", Activity.MODE_PRIVATE);
		// Index of the next entry to post; 0 when none was saved.
		return preferences.getInt("MESSAGE_COUNT", 0);
	}

	public static void saveAlmCnt(Context context, int count)
	{
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("SYRONOR_FCM", Activity.MODE_PRIVATE);
		saveAlmCnt(preferences, count);
	}
	private static void saveAlmCnt(SharedPreferences preferences, int count)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("MESSAGE_COUNT", count);
		// commit writes synchronously, so the index is stored before the next alarm is scheduled.
		editor.commit();
	}

	public static PendingIntent getPendingAlm(Context context)
	{
		Intent intent = new Intent(context, NotificationIntentService.class);
		PendingIntent contentIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}

	public static PendingIntent getPendingAlm(Context context, String[] title, String[] message, long[] delay, boolean repeat)
	{
		Intent intent = new Intent(context, NotificationIntentService.class);
		intent.putExtra("ALM_TITLE", title);
		intent.putExtra("ALM_MESSAGE", message);
		intent.putExtra("ALM_DELAY",  delay);
		if(repeat){
			intent.putExtra("ALM_REPEAT",  true);
		}
		// There is a single alarm PendingIntent. FLAG_UPDATE_CURRENT replaces its extras, and
		// setting an alarm again with it replaces the pending time, so each almOn call supersedes
		// the previous chain.
		PendingIntent contentIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}
}
