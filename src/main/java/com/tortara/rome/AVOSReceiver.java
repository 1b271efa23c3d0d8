/*
 * Receives push-related broadcasts, extracts an integer message type, and forwards accepted
 * messages to the app's PushService through startWakefulService. RECEIVE intents carry the type as
 * the "type" string extra; PUSH_ACTION intents carry JSON under "com.avos.avoscloud.Data" with an
 * optional "type" field. Connectivity, boot and user-present broadcasts only start the library's
 * PushService. Types disabled in LocalPushMgr are dropped, and when "slg_notice"/"slg_sign" is
 * "1", the open is tracked and only type 9998 is forwarded. Pending push hashes are kept as a
 * "|"-joined string, appended by savePushHash and reported then cleared by PushOpenedHash.
 */
package com.tortara.rome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.PushService;
import com.tortara.platform.LocalPushMgr;
import com.tortara.platform.NDKPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class AVOSReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "AVOSReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String saction = intent.getAction();

        try {
            // Default when no type is found or parsing fails; 1000 then goes through the same
            // filter as any parsed type.
            int type = 1000;
            if(intent.getExtras() != null) {
                Log.d(TAG, "Get Broadcat=" + intent.getExtras().toString() +" Action="+saction);
            }else{
                Log.d(TAG, "Get Broadcat Action="+saction);
            }

            if (saction.equals("com.google.android.c2dm.intent.RECEIVE"))
            {
                String strType = intent.getStringExtra("type");
                if (strType == null) {
                    Log.d(TAG, "type get failed!");
                } else {
                    try {
                        type = Integer.parseInt(strType);
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "type get failed!");
                    }
                }
            }
            else if( saction.equals(BuildConfig.PUSH_ACTION)) {
                // Null extras throw NullPointerException and non-JSON text throws JSONException;
                // both are caught at the end and the message is dropped.
                String jsontitle = intent.getExtras().getString("com.avos.avoscloud.Data");
                JSONObject json = new JSONObject(jsontitle);

                try {
                    // Going through toString accepts both 7 and "7" as 7, while 7.5 raises
                    // NumberFormatException and leaves type at 1000.
                    if (json.has("type"))
                        type = Integer.parseInt(json.get("type").toString());
                } catch (NumberFormatException e) {
                    Log.d(TAG, "type get failed!");
                    NDKPlatform.NDKPlatformLogs("type get failed");
                }
            } else {
                if(saction.equals("android.net.conn.CONNECTIVITY_CHANGE") ||
                        saction.equals("android.intent.action.BOOT_COMPLETED") ||
                        saction.equals("android.intent.action.USER_PRESENT")) {
                    // 启动后台服务
                    context.startService(new Intent(context, PushService.class));
                }else {
                    Log.d(TAG, "action not fit any one.drop message = " + saction);
                }
                // These broadcasts stop here and never reach the type filter.
                return;
            }

            // 用于标识收到了消息
            intent.putExtra("com.avoscloud.push", 1);
            Log.d(TAG,"type = " + type);

            // 类型被配置为禁用时，不弹出提示
            if(LocalPushMgr.isPushKeyDisabled(type)) {
                Log.d(TAG, "Config do not notify this push : " + type);
            } else {
                // 读取总开关设置
                String strFilter = MainAct.readXMLData("slg_notice", "slg_sign");

                // Example: with "1" stored, a type-5 push is tracked as opened and then dropped,
                // while type 9998 is tracked and still forwarded.
                if(strFilter.equals("1"))
                {
                    try {
                        AVAnalytics.trackAppOpened(intent);
                    }catch (RuntimeException e){
                        Log.d(TAG, "trackAppOpened Exception : " + e.getMessage());
                    }
                    if(type!=9998){
                        return;
                    }
                }

                // 正式处理消息
                ComponentName comp = new ComponentName(context.getPackageName(), com.tortara.platform.PushService.class.getName());
                // 处理消息在并传递到Service, startWakefulService主要是确保在处理期间不会sleep
                startWakefulService(context, intent.setComponent(comp));
            }
        } catch (JSONException e) {
            Log.w(TAG, "json send exception : " + e.getMessage());
        }catch (NullPointerException e){
            Log.w(TAG, "NullPointerException : " + e.getMessage());
        }
    }
    /**
     * Joins with "|": an empty store plus "a" gives "a", and a further "b" gives "a|b".
     */
    public void savePushHash(Context context,String spush) {

        String str;
        str = MainAct.readXMLData("slg_notice", "parsepush_hash");
        if(!str.equals("")) {
            str += "|";
        }
        str += spush;
        MainAct.saveXMLData("slg_notice", "parsepush_hash", str);
    }
    /**
     * Wraps each stored hash as {"push_hash":"<key>"} for trackAppOpened, then empties the store;
     * nothing happens when the store is empty.
     */
    public static void PushOpenedHash(Context context) {
        String str = "";
        str = MainAct.readXMLData("slg_notice", "parsepush_hash");

        if(!str.equals("")) {
            // The pipe is escaped because split takes a regular expression.
            String[] pushList = str.split("\\|");
            for (String key : pushList){
                Intent openintent = new Intent();
                openintent.putExtra("com.avos.avoscloud.Data","{\"push_hash\":\"" + key + "\"}");
                AVAnalytics.trackAppOpened(openintent);
            }
            MainAct.saveXMLData("slg_notice", "parsepush_hash","");
        }
    }
}
