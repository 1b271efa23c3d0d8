/*
 * Handles incoming remote push intents on an IntentService worker thread. Each intent is read
 * either from GCM extras or from a JSON payload, giving a type, a cancel flag, a title and a text.
 * Type 9998 uploads a log file instead of showing anything. Other types update the per-group cache
 * in LocalPushMgr and post or cancel one combined notification, and the wakeful intent is
 * completed in the finally block.
 */
package com.tortara.platform;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.gametrend.btw.R;
import com.tortara.billing.util.HttpUrl;
import com.tortara.rome.BuildConfig;
import com.tortara.rome.MainAct;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends IntentService {
  public static final String TAG = "PushService";

  public PushService()
  {
	  super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
	 try {
    	 String saction = intent.getAction();
         // Defaults apply when the payload omits a field: type 1000, cancel 0, text "message" and
         // the app name as title.
         int ntype = 1000;//1000:玩家离线推送消息类型 9998上传log
         int ncanel = 0;
         String content = "message";
         String title;
         String suploadstr ="";
         title  = getResources().getString(R.string.app_name);
         Log.d(TAG, "UpLoadService");
         // An intent without an action only collects crash logs; returning here still runs the
         // finally block.
         if (saction == null)
         {
        	 CrashHandler.getlogsAndWrite(getPackageName());
        	 return;
         }
         if(saction.equals("com.google.android.c2dm.intent.RECEIVE") )
         {
	     	if(intent.getStringExtra("type")!= null)
	     	{
	     		// Numeric fields arrive as strings, and a non-numeric value throws
	     		// NumberFormatException, which the outer catch logs before the intent is dropped.
	     		ntype = Integer.parseInt(intent.getStringExtra("type"));
	     	}
	     	if(intent.getStringExtra("canel")!= null)
	     	{
	     		ncanel = Integer.parseInt(intent.getStringExtra("canel"));
	     	}

	     	if(intent.getStringExtra("gcm.notification.body")!= null)
	     	{
				content = intent.getStringExtra("gcm.notification.body");
				suploadstr = content;
	     	}
			if(intent.getStringExtra("gcm.notification.title")!= null)
			{
				title = intent.getStringExtra("gcm.notification.title");
			}
         }else if(saction.equals(BuildConfig.PUSH_ACTION))
         {
            // The JSON payload is read from the com.avos.avoscloud.Data extra; text that is not
            // valid JSON ends in the JSONException handler.
            String jsontitle = intent.getExtras().getString("com.avos.avoscloud.Data"); // 数据，json字符串
            JSONObject json = new JSONObject(jsontitle);
			Log.d(TAG,"got action "+ saction + " json" + jsontitle);
			if(json.has("type")){
				ntype = Integer.parseInt(json.get("type").toString());
			}
			if(json.has("canel")){
				ncanel = Integer.parseInt(json.get("canel").toString());
			}
			if (json.has("title")){
				title = json.get("title").toString();
			}
			if (json.has("alert")){
				content = json.get("alert").toString();
				suploadstr = content;
			}
		}
         else
         {
			 Log.d(TAG,"Push action not fit any one : " + saction);
			 return;
         }

	     // For type 9998 the text chooses the upload. "url|path" uploads path as gcm_engine.txt,
	     // "url|path|name" uses the given name, and anything else uploads stdout/engine.txt to the
	     // default upload address.
	     if(ntype == 9998)
     	{
			 String sparm = Locale.getDefault().getCountry() + "_" + Build.MODEL;
             if(!suploadstr.equals(""))
             {
                String[] sArray = suploadstr.split("\\|");
                if(sArray.length == 2) {
					HttpUrl.uploadFile(getPackageName(), sArray[0], sArray[1], "gcm_engine.txt", title, sparm, 0);
					return;
                } else if(sArray.length == 3) {
					HttpUrl.uploadFile(getPackageName(), sArray[0], sArray[1], sArray[2], title, sparm, 0);
					return;
                }
			 }
			 HttpUrl.uploadFile(getPackageName(),NDKPlatform.uploadLogUrl,"stdout/engine.txt","gcm_engine.txt",title,sparm,0);
	     }else
		 {
			 //send notification
				showNotification(this, ncanel, ntype, title, content);
		 }

      } catch (JSONException e) {
          Log.d(TAG, "JSONException: " + e.getMessage());
      } catch (NullPointerException e) {
          Log.d(TAG, "NullPointerException: " + e.getMessage());
      } catch (NumberFormatException e) {
          Log.d(TAG, "NumberFormatException: " + e.getMessage());
      } finally {
          // Running in finally, this completes the wakeful intent on every path, including the
          // early returns and the caught exceptions.
          WakefulBroadcastReceiver.completeWakefulIntent(intent);
      }

   }

  public static void showNotification(Context context,int ncanel,int group, String title, String content){
      Log.i(TAG, "showNotification : group[" + group + "] content[" + content +"]");

	  // The cache is updated before posting, so the expanded text and the setNumber count include
	  // this group even when the notification is then cancelled.
	  HashMap<Integer, String> showingPushMgr = LocalPushMgr.refreshShowingPush(group, content);
	  String showall = LocalPushMgr.getShowingPushInfo(showingPushMgr);

	  if( content.equals("") )
			content = "Dear King, we miss you.";

	  NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	  PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
			  new Intent(context, MainAct.class), 0);
      try{
          Notification notification  =new NotificationCompat.Builder(context)
                  .setSmallIcon(R.drawable.ic_launcher)
                  .setContentTitle(title).setContentText(content)
                  .setNumber(showingPushMgr.size()).setContentIntent(pendingIntent).setAutoCancel(true)
                  .setStyle(new NotificationCompat.BigTextStyle().bigText(showall)).build();
          notification.defaults = Notification.DEFAULT_ALL;
          notification.flags |= Notification.FLAG_SHOW_LIGHTS;
          notification.flags |= Notification.FLAG_AUTO_CANCEL;
          // All posts share id 1447, so each new one replaces the previous notification; a
          // non-zero cancel flag removes it instead.
          if(ncanel == 0) {
              mNotificationManager.notify(1447, notification);
          }else {
              mNotificationManager.cancel(1447);
          }
      }catch(Exception e) {
          Log.d(TAG,"showNotification Exception : " + e.getMessage());
      }
	 }
}
