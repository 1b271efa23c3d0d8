/*
 * Posts one notification with the given text that opens MainAct when tapped.
 */
package com.tortara.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.gametrend.btw.R;
import com.tortara.rome.MainAct;

public class YTNotification {
	
	private  NotificationManager nManager;
	  public  void init(Context ctx, String notificationSelect)
	   {
	  		NotificationManager mNotificationManager  = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	  		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,new Intent(ctx, MainAct.class), 0);
	  		String title = "中世纪战争";

	  		Notification notification  =new NotificationCompat.Builder(ctx)
	  		.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(notificationSelect)
            .setAutoCancel(true).setContentIntent(pendingIntent).build();

	  		notification.defaults = Notification.DEFAULT_ALL;
	  		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	  		// Id 1448 differs from the 1447 used by PushService, so this notification appears
	  		// beside the combined push notification instead of replacing it.
	  		mNotificationManager.notify(1448, notification);
	   }

}
