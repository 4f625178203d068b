package com.weltador.game.tools;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

// Local notifications, scheduled with AlarmManager (which outlives the game's process) and shown when the alarm
// starts this service again. A message with an id alone cancels that one; no message cancels all.
public class NotificationService extends Service
{
	static final String EXTRA_MSG = "msg";
	static final String ACTION_SHOW = "com.weltador.game.tools.SHOW_NOTIFICATION";

	public static void SendNotificationService(Context context, NotificationMessage msg)
	{
		context.startService(new Intent(context, NotificationService.class).putExtra(EXTRA_MSG, msg));
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		NotificationMessage msg = (NotificationMessage) intent.getSerializableExtra(EXTRA_MSG);
		// The scheduled ids, kept for cancelling all in a later process
		SharedPreferences ids = getSharedPreferences("notifications", MODE_PRIVATE);
		if (msg == null)
		{
			for (String id : ids.getAll().keySet()) Cancel(Integer.parseInt(id), ids);
		}
		else if (ACTION_SHOW.equals(intent.getAction()))
		{
			// The game targets API 23, so the platform gives it a default channel.
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(msg.m_ID, new NotificationCompat.Builder(this)
					.setSmallIcon(msg.m_Icon).setContentTitle(msg.m_Title).setContentText(msg.m_Content).setAutoCancel(true).build());
		}
		else
		{
			Cancel(msg.m_ID, ids);
			if (msg.m_Time > 0)
			{
				((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, msg.m_Time, PendingIntent.getService(this, msg.m_ID,
						new Intent(intent).setAction(ACTION_SHOW), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				ids.edit().putBoolean("" + msg.m_ID, true).apply();
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	// Cancels one id's alarm and shown notification, and forgets the id.
	void Cancel(int id, SharedPreferences ids)
	{
		Intent show = new Intent(this, NotificationService.class).setAction(ACTION_SHOW);
		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getService(this, id, show, PendingIntent.FLAG_IMMUTABLE));
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id);
		ids.edit().remove("" + id).apply();
	}
}
