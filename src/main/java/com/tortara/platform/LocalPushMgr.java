/*
 * Schedules locally stored game notifications and shows them when they fall due. addNewPush parses
 * a pipe-separated record, turns its delay in seconds into an absolute time and keeps it in the
 * "slg_content" setting. checkPushList shows the due entries that are not switched off, drops them
 * from that list and returns the earliest remaining time, which onTimer hands to setTimer as a
 * single AlarmManager alarm. When that alarm fires, onReceive runs the same check again, so each
 * firing shows what is due and arms the next alarm. Shown texts are merged per group in the
 * "slg_notifyed" setting so that one notification can list all groups.
 */
package com.tortara.platform;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gametrend.btw.R;
import com.tortara.rome.MainAct;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class LocalPushMgr extends BroadcastReceiver {
    public static final String ACTION = "com.tortara.platform.LocalPushMgr";
    public static final String TAG = "LocalPushMgr";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: " + intent.getAction());
        // Running onTimer here both shows the entries that are now due and arms the alarm for the
        // next one; with no future entries left, no new alarm is set.
        onTimer();
    }

    private static void setTimer(long triggerTime) {
        AlarmManager am = (AlarmManager) MainAct.dipanMainAct.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION);
        // FLAG_NO_CREATE only looks up an existing PendingIntent for the same action and request
        // code 0, returning null if none exists, so the old alarm is cancelled before a new one is
        // set and at most one stays pending.
        PendingIntent pending = PendingIntent.getBroadcast(MainAct.dipanMainAct, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            am.cancel(pending);
        }

        pending = PendingIntent.getBroadcast(MainAct.dipanMainAct, 0, intent, 0);
        // RTC_WAKEUP compares triggerTime with wall-clock milliseconds, matching the
        // System.currentTimeMillis values stored in each item, and wakes the device when it fires.
        am.set(AlarmManager.RTC_WAKEUP, triggerTime, pending);
    }

    public static void onTimer() {
        long nminTime = checkPushList();
        // checkPushList returns -1 when no entry lies in the future, so no alarm is set then. The
        // extra 3000 ms puts the alarm after the due time, so the next check finds that entry with
        // mPushSendTime <= now; an entry due at 1,000,000 ms gets an alarm at 1,003,000.
        if (nminTime > 0) {
            setTimer(nminTime + 3000);
        }
    }

    /**
     * One scheduled notification. mKeyID and mSubID together identify it, since addNewPush
     * replaces on that pair, and mGroup selects its slot in the shown-notification cache.
     * mPushSendTime holds a delay in seconds right after parsing a new record, and an absolute
     * epoch time in milliseconds once addNewPush has converted and stored it.
     */
    private static class notifyItem {
        int mKeyID;
        int mSubID;
        int mGroup;
        long mPushSendTime;
        String mPushContent;

        public notifyItem(int keyID, int subID, int group, long pushSendTime, String pushContent) {
            mKeyID = keyID;
            mSubID = subID;
            mGroup = group;
            mPushSendTime = pushSendTime;
            mPushContent = pushContent;
        }

        /**
         * Builds an item from the three-field format, where mSubID is always 0 and the text may
         * carry its group as "group^text". "3^hello" gives mGroup 3 and content "hello", while
         * text without a caret keeps group 0 and the whole string. A non-numeric group part throws
         * NumberFormatException, which getNotifyItemFromString catches.
         */
        public notifyItem(int keyID, long pushSendTime, String pushContentEx) {
            mKeyID = keyID;
            mSubID = 0;
            mGroup = 0;
            mPushSendTime = pushSendTime;
            mPushContent = "";
            if (!pushContentEx.equals("")) {
                String[] pushList = pushContentEx.split("\\^");
                if (pushList.length >= 2) {
                    // new push message
                    mGroup = Integer.parseInt(pushList[0]);
                    mPushContent = pushList[1];
                } else {
                    // old push message
                    mPushContent = pushContentEx;
                }
            }
        }

        /**
         * Writes the five-field form key|sub|group|time|content that getNotifyItemFromString reads
         * back, so items from either input format are stored as five fields. For example, key 5,
         * sub 0, group 3, time 90000 and "hi" give "5|0|3|90000|hi".
         */
        String Serialize() {
            return String.format(Locale.getDefault(), "%d|%d|%d|%d|%s", mKeyID, mSubID, mGroup, mPushSendTime, mPushContent);
        }
    }


    public static long checkPushList() {
        Vector<notifyItem> expiredPush = new Vector<>();

        Vector<notifyItem> allPush = loadCachedPushList();
        long minTime = -1;
        if (allPush.size() == 0) {
            return minTime;
        } else {
            // Walking backwards lets allPush.remove(i) drop an entry without shifting the entries
            // still to be visited.
            for (int i = allPush.size()-1; i >= 0; i--) {
                notifyItem cur = allPush.get(i);
                // Entries whose time has passed move to expiredPush; the rest feed minTime, which
                // stays -1 if every entry is due.
                if (cur.mPushSendTime <= System.currentTimeMillis()) {
                    expiredPush.add(cur);
                    allPush.remove(i);
                } else {
                    if (minTime == -1 || cur.mPushSendTime < minTime) {
                        minTime = cur.mPushSendTime;
                    }
                }
            }
        }
        // check if disable the push notification from device
        String strEnablePush = MainAct.readXMLData("slg_notice","slg_sign");
        // A stored "1" means notifications are switched off, which is what enablePush(false)
        // writes. Due entries are then dropped without being shown, since allPush is saved without
        // them either way.
        if (!strEnablePush.equals("1")) {
            for (int i = 0; i < expiredPush.size(); ++i) {
                notifyItem cur = expiredPush.get(i);

                // check if disable the specific push notification from server
                if (isPushKeyDisabled(cur.mKeyID)) {
                    continue;  // skip only the push whose key is closed
                }

                // send push now
                showNotification(0, cur.mGroup, cur.mPushContent);
            }
        }
        // Saving runs even when nothing expired, rewriting the list in the five-field form.
        saveCachaedPushList(allPush);

        // Returns the earliest future send time in epoch milliseconds, or -1 when the list was
        // empty or every entry was due.
        return minTime;
    }

    /**
     * @param keyID
     * @return false: don't disable the push, true: disable the push
     */
    public static boolean isPushKeyDisabled(int keyID) {
        // check if disable the specific push notification from server
        String strMissingNoticeID = MainAct.readXMLData("slg_notice","slg_missing");
        // slg_missing holds key ids separated by "|"; for example, "4|7" disables keys 4 and 7. An
        // empty setting disables nothing.
        if (!strMissingNoticeID.equals("")) {
            try {
                String[] missList = strMissingNoticeID.split("\\|");
                for (String str : missList) {
                    if(Integer.parseInt(str) == keyID) {
                        return true;
                    }
                }
            } catch (NumberFormatException e) {
                // At the first non-numeric entry the scan stops and false is returned, so only ids
                // listed before it can match.
                Log.d(TAG, String.format("NumberFormatException : %s", e.getMessage()));
            }
        }
        return false;
    }

    public static void showNotification(int cancle,int group, String content) {
        try {
            Log.i(TAG, "showNotification:" + content);
            // With no MainAct instance nothing is shown, and a RuntimeException from the
            // notification code is only logged.
            if (MainAct.dipanMainAct != null) {
                String title = MainAct.dipanMainAct.getResources().getString(R.string.app_name) ;
                PushService.showNotification(MainAct.dipanMainAct,cancle, group, title, content);
            }
        } catch (RuntimeException e) {
            Log.d(TAG, String.format("showNotification RuntimeException : %s", e.getMessage()));
        }
    }

    /**
     * The stored flag is inverted: enabling writes "0" and disabling writes "1", the value
     * checkPushList treats as off.
     */
    public static void enablePush(boolean enable) {
        if (enable)
            MainAct.saveXMLData("slg_notice","slg_sign","0");
        else
            MainAct.saveXMLData("slg_notice","slg_sign","1");
    }

    /**
     * Clears both the scheduled list and the per-group cache of shown texts, then cancels every
     * notification this app has posted, so the next notification starts with a single group.
     */
    public static void removeAllPush() {
        MainAct.saveXMLData("slg_notice","slg_content","");
        MainAct.saveXMLData("slg_notice","slg_notifyed","");

        NotificationManager mNotificationManager = (NotificationManager) MainAct.dipanMainAct.getSystemService(Context.NOTIFICATION_SERVICE);

        // 移除通知
        mNotificationManager.cancelAll();
    }

    public static void addNewPush(String content) {
        notifyItem newPush = getNotifyItemFromString(content);
        if (newPush != null) {
            Log.d(TAG, String.format(Locale.getDefault(), "addNewPush : key=[%d] sub=[%d] group=[%d] content=[%s] sendtime=[%d]",
                    newPush.mKeyID, newPush.mSubID, newPush.mGroup, newPush.mPushContent, newPush.mPushSendTime));
            // An entry with the same key and sub id is removed first, so a record reschedules or
            // replaces an earlier one; only the first match is removed.
            Vector<notifyItem> curList = loadCachedPushList();
            for (int i = 0; i < curList.size(); i++) {
                notifyItem curPush = curList.get(i);
                if(curPush.mKeyID == newPush.mKeyID && curPush.mSubID == newPush.mSubID) {
                    curList.remove(i);
                    break;
                }
            }

            // The parsed time is a delay in seconds from now, so 60 becomes currentTimeMillis() +
            // 60000. A delay of zero or less adds nothing, so such a record only cancels the
            // matching entry.
            if (newPush.mPushSendTime > 0) {
                newPush.mPushSendTime = System.currentTimeMillis() + newPush.mPushSendTime * 1000;
                curList.add(newPush);
            }

            saveCachaedPushList(curList);

            // Calling onTimer right away shows anything already due and re-arms the alarm for the
            // earliest remaining entry.
            onTimer();
        }
    }

    private static notifyItem getNotifyItemFromString(String content) {
        // The -1 limit keeps trailing empty fields, so "5|60|" yields three fields with empty
        // content instead of two.
        String[] arrPush = content.split("\\|", -1);
        try {
            // Five or more fields are read as key|sub|group|time|content, with extra fields
            // ignored. Two to four fields are read as key|time with optional content in the third
            // field; for example, "5|60|3^hi" gives key 5, a 60 s delay, group 3 and "hi".
            if (arrPush.length >= 5) {
                // new push message
                return new notifyItem(Integer.parseInt(arrPush[0]),
                        Integer.parseInt(arrPush[1]),
                        Integer.parseInt(arrPush[2]),
                        Long.parseLong(arrPush[3]),
                        arrPush[4]);
            } else if (arrPush.length >= 2) {
                // old push message
                String pushContent = "";
                if (arrPush.length >= 3) {
                    pushContent = arrPush[2];
                }
                return new notifyItem(Integer.parseInt(arrPush[0]), Long.parseLong(arrPush[1]), pushContent);
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, String.format("NumberFormatException : %s", e.getMessage()));
        }

        // Null is returned for fewer than two fields or any non-numeric number field, and callers
        // skip such records.
        return null;
    }

    /**
     * Items are joined with "&", the separator loadCachedPushList splits on; an empty list stores
     * an empty string.
     */
    private static void saveCachaedPushList(Vector<notifyItem> v) {
        String serialize = "";
        for (int i = 0; i < v.size(); i++) {
            if (i > 0) {
                serialize += "&";
            }
            serialize += v.get(i).Serialize();
        }
        MainAct.saveXMLData("slg_notice", "slg_content", serialize);
    }

    private static Vector<notifyItem> loadCachedPushList () {
        Vector<notifyItem> v = new Vector<notifyItem>();
        // Records that fail to parse are dropped here, and the next save leaves them out of the
        // setting.
        String cachedPush = MainAct.readXMLData("slg_notice","slg_content");
        if (!cachedPush.equals("")) {
            String[] cachedPushArray = cachedPush.split("&");
            if (cachedPushArray.length > 0) {
                for (String s : cachedPushArray) {
                    notifyItem sNF = getNotifyItemFromString(s);
                    if (sNF != null)
                        v.add(sNF);
                }
            }
        }
        return v;
    }

    public static HashMap<Integer,String> refreshShowingPush(int group, String content) {
        // slg_notifyed holds "group^text" pairs joined by "|", and entries without a caret are
        // read as group 0. The new content replaces any earlier text of its group, so the map has
        // one entry per group: stored "0^a|3^b" with group 3 and "c" gives {0:"a", 3:"c"}.
        String strCached = MainAct.readXMLData("slg_notice", "slg_notifyed");
        String[] curShowingPushList = strCached.split("\\|");
        HashMap<Integer, String> showingPushMgr = new HashMap<>();
        for (String s : curShowingPushList) {
            String[] cachedPushItem = s.split("\\^", -1);
            if (cachedPushItem.length == 2) {
                // new push message
                showingPushMgr.put(Integer.parseInt(cachedPushItem[0]), cachedPushItem[1]);
            } else if (cachedPushItem.length == 1 && !s.equals("")) {
                // old push message
                showingPushMgr.put(0, cachedPushItem[0]);
            }
        }
        showingPushMgr.put(group, content);

        String cachedInfo = "";
        for (Integer key : showingPushMgr.keySet()) {
            if (!cachedInfo.equals("")) {
                cachedInfo += "|";
            }
            // HashMap iteration order is not defined, so the saved pairs, like the lines from
            // getShowingPushInfo, can come out in a different order from the one they arrived in.
            cachedInfo += String.format(Locale.getDefault(), "%d^%s", key, showingPushMgr.get(key));
        }

        if (!cachedInfo.equals("")) {
            MainAct.saveXMLData("slg_notice", "slg_notifyed", cachedInfo);
        }

        return showingPushMgr;
    }

    /**
     * Joins the texts with newlines for the expanded notification body; an empty map gives an
     * empty string.
     */
    public static String getShowingPushInfo(HashMap<Integer, String> showingPushMgr) {
        String pushInfo = "";
        for (Integer key : showingPushMgr.keySet()) {
            if (!pushInfo.equals("")) {
                pushInfo += "\n";
            }
            pushInfo += showingPushMgr.get(key);
        }

        return pushInfo;
    }

    public static HashMap<Integer, notifyItem> mHashMapGroupPush = new HashMap<Integer, notifyItem>();
}
