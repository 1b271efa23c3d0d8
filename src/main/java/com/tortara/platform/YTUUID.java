/*
 * Produces a device identifier string and a flag that says whether that identifier was randomly
 * generated, and holds both in static fields. getUUID first tries to reload an identifier saved
 * earlier, from external storage and then from the private data path. Only if neither yields a
 * non-empty value does it derive a new one through a fallback chain (telephony device ID, hardware
 * serial, ANDROID_ID, Firebase instance ID, Wi-Fi MAC, random UUID) and write it out. The flag is
 * persisted as an integer under "sysinfo"/"is_danger_account" and is read back whenever a stored
 * identifier loads. The activity given to getUUID is kept in _context for the derivation step.
 */
package com.tortara.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.tortara.billing.util.HttpUrl;
import com.tortara.rome.MainAct;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class YTUUID{
    /**
     * Assigned only on the derivation path of getUUID; the telephony and ANDROID_ID lookups read
     * the system services through it.
     */
    private static Activity _context;
    /**
     * The same file name is used by both read locations and by the write location.
     */
    private static final String strPlatformFile = "systeminfo";

    private static String platformDeviceId = ""; // 需确保每次程序启动时该值均为空
    /**
     * Mirrors platformDeviceId once an identifier is found; getLocalMacAddress queries Wi-Fi only
     * while this is still null, so a value left here by an earlier step or call suppresses the
     * query.
     */
    private static String macAddress = null;
    private static boolean isDangerAccount = false;
    /**
     * Set by IsSdcardExist to "sdcard-ext" when /sdcard-ext/ exists, otherwise to "sdcard" when
     * primary storage is mounted; left unchanged when the read permission is missing.
     */
    public static String downDir = "sdcard";

    public static String getUUID(Activity con) {
        // Without this reset, a value from an earlier call would make getStoredPlatformDeviceId
        // skip the private-path read and report success even when no file exists.
        platformDeviceId = ""; // 需确保每次程序启动时该值均为空

        NDKPlatform.NDKPlatformLogs("Before getUUID  platformDeviceId : [" + platformDeviceId + "]");

        // 1.优先读取已保存的platformDeviceId（先sd卡，后私有目录）
        // 读取成功，直接返回结果
        if(getStoredPlatformDeviceId()) {
            return platformDeviceId;
        }

        // Stored only when nothing was loaded, so the early return above leaves any earlier
        // activity in place.
        _context = con;
        // 2.如果文件不存在，获取新的platformDeviceId，并保存
        getDeviceIdAndStore();

        return platformDeviceId;
    }

    // 是否为恶意账号
    public static boolean isIsDangerAccount() {
        return isDangerAccount;
    }

    /**
     * Each source is tried only while platformDeviceId is still empty, so the first non-empty
     * result wins, sets macAddress to the same value and saves flag 0. Example: no phone
     * permission, Build.SERIAL equal to Build.UNKNOWN and a non-empty ANDROID_ID means ANDROID_ID
     * is used and the flag is 0. Only the random-UUID step saves 1.
     */
    private static void getDeviceIdAndStore() {
        NDKPlatform.NDKPlatformLogs("getDeviceIdAndStore begin");

        try
        {
            // 检查sdcard权限
            IsSdcardExist();

            // 1.首先获取通信IMEI码
            if(platformDeviceId.equals("") && MainAct.dipanMainAct.isGranted(Manifest.permission.READ_PHONE_STATE)) {// 已经拥有改权限
                NDKPlatform.NDKPlatformLogs("Permission get : READ_PHONE_STATE");

                TelephonyManager tm = (TelephonyManager) _context.getSystemService(_context.TELEPHONY_SERVICE);
                if(tm.getDeviceId() != null) {
                    platformDeviceId = tm.getDeviceId();
                    macAddress = platformDeviceId;
                    isDangerAccount = false;
                    // 记入本地，方便后面读取
                    MainAct.saveXMLInt("sysinfo", "is_danger_account", 0);
                    Log.i("DeviceId:", platformDeviceId);
                }
            }

            // 2.然后获取硬件串行码
            if(platformDeviceId.equals("")) {
                // Build.UNKNOWN is turned into "" so the next source is tried.
                platformDeviceId = Build.UNKNOWN.equals(Build.SERIAL) ? "" : Build.SERIAL;
                NDKPlatform.NDKPlatformLogs("TelephonyManager Get UUID Failed.Get Build.SERIAL : " + platformDeviceId);
                if(platformDeviceId != null && !platformDeviceId.equals("")){
                    macAddress = platformDeviceId;
                    isDangerAccount = false;
                    // 记入本地，方便后面读取
                    MainAct.saveXMLInt("sysinfo", "is_danger_account", 0);

                    Log.d("SERIAL DeviceId:", platformDeviceId);
                }
            }

            // 3.尝试获取安卓默认ID作为用户的唯一标识
            if(TextUtils.isEmpty(platformDeviceId)) {
                // Settings.Secure.getString may return null, which is why this test and the later
                // ones use TextUtils.isEmpty (null or "") instead of equals.
                platformDeviceId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
                NDKPlatform.NDKPlatformLogs("Build.SERIAL Get UUID Failed.Get Settings.Secure : " + platformDeviceId);
                if(platformDeviceId != null && !platformDeviceId.equals("")){
                    macAddress = platformDeviceId;
                    isDangerAccount = false;
                    // 记入本地，方便后面读取
                    MainAct.saveXMLInt("sysinfo", "is_danger_account", 0);

                    Log.d("Secure DeviceId:", platformDeviceId);
                }
            }

            // 3.尝试获取Firebase实例ID作为用户的唯一标识
            if(TextUtils.isEmpty(platformDeviceId)) {
                platformDeviceId = FirebaseInstanceId.getInstance().getId();
                NDKPlatform.NDKPlatformLogs("Settings.Secure Get UUID Failed.Get InstanceID.getId() : " + platformDeviceId);

                if(platformDeviceId != null && !platformDeviceId.equals("")){
                    macAddress = platformDeviceId;
                    isDangerAccount = false;
                    // 记入本地，方便后面读取
                    MainAct.saveXMLInt("sysinfo", "is_danger_account", 0);

                    Log.d("Secure DeviceId:", platformDeviceId);
                }
            }

            // 4.获取无线mac地址码
            if(TextUtils.isEmpty(platformDeviceId)) {
                // The result arrives through macAddress; if macAddress already holds a value,
                // getLocalMacAddress leaves it and that value is reused.
                getLocalMacAddress(MainAct.dipanMainAct);
                NDKPlatform.NDKPlatformLogs("InstanceID.getId() Get UUID Failed.getLocalMacAddress : " + macAddress);

                // Only null is rejected here; an empty string passes, and the isEmpty test of the
                // next step then falls through to the random UUID.
                if(macAddress != null){
                    platformDeviceId = macAddress;
                    isDangerAccount = false;
                    // 记入本地，方便后面读取
                    MainAct.saveXMLInt("sysinfo", "is_danger_account", 0);
                }
            }

            // 5.使用随机码，此时需要设置标志
            if(TextUtils.isEmpty(platformDeviceId)) {
                // The only source that sets the flag to true, marking an identifier that did not
                // come from the device.
                UUID uid = UUID.randomUUID();
                macAddress = uid.toString();
                platformDeviceId = macAddress;
                NDKPlatform.NDKPlatformLogs("getLocalMacAddress Get UUID Failed.Random UUID : " + platformDeviceId);

                isDangerAccount = true;
                MainAct.saveXMLInt("sysinfo", "is_danger_account", 1);
            }
        }catch(RuntimeException e){
            // A RuntimeException from any step ends the chain early, and whatever platformDeviceId
            // holds at that point is still handed to the save step below.
            Log.d("YTUUID","Get PlatformID Exception : "+ e.getMessage());
        }

        NDKPlatform.NDKPlatformLogs("Final platformDeviceId : " + platformDeviceId);

        // 5.将获取到的platformDeviceId保存起来
        saveStoredPlatformDeviceId();

        return;
    }

    /**
     * Turns Wi-Fi on if it is off, then reads the MAC only when macAddress is null, and discards
     * any MAC containing "00:00:00:00" by resetting it to null.
     */
    private static void getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (null != wifi) {
            if (!wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(true);
            }
            if (null == macAddress) {
                WifiInfo info = wifi.getConnectionInfo();
                macAddress = info.getMacAddress();
                if (macAddress != null && macAddress.contains("00:00:00:00")) {
                    macAddress = null;
                }
            }
        }
    }

    /**
     * Returns true only when the read permission is granted and either /sdcard-ext/ exists or
     * primary external storage is mounted.
     */
    public static boolean IsSdcardExist()
    {
        boolean result = false;
        if(MainAct.dipanMainAct.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            File download = new File("/sdcard-ext/");
            if (download.exists()) {
                downDir = "sdcard-ext";
                result = true;
            } else if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
                downDir = "sdcard";
                result = true;
            }
        }

        return result;
    }

    // 先从SD卡中读取，读取失败再从私有目录读取
    private static boolean getStoredPlatformDeviceId() {
        // Reads <external root>/gametrendlogs/<package>/systeminfo when the write permission is
        // granted, then the private data path only if the value is still empty. Either file's
        // whole content, decoded as UTF-8, is the identifier. Returns true only for a non-empty
        // result.
        NDKPlatform.NDKPlatformLogs("Before Load platformDeviceId : [" + platformDeviceId + "]");
        // 首先从SD卡中读取
        if(MainAct.dipanMainAct.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String strPathSDCard = Environment.getExternalStorageDirectory().getPath() + "/gametrendlogs/" + MainAct.dipanMainAct.getPackageName() + "/";
            File saveFile = new File(strPathSDCard, strPlatformFile);

            NDKPlatform.NDKPlatformLogs("Load platformDeviceId 1 From : + " + strPathSDCard + strPlatformFile);
            if (saveFile.exists()) {
                NDKPlatform.NDKPlatformLogs("Load platformDeviceId 1 exists:" + saveFile.getPath());

                try {
                    FileInputStream inStream = new FileInputStream(saveFile);
                    // 获得文件的大小
                    int length = inStream.available();

                    // The buffer is sized from available() and filled by a single read call.
                    byte[] buffer = new byte[length];
                    inStream.read(buffer);
                    platformDeviceId = new String(buffer, "UTF-8");
                    if(!platformDeviceId.equals("")){
                        macAddress = platformDeviceId;
                    }
                    Log.i("platformDeviceId", "exists:" + platformDeviceId);
                    inStream.close();

                    NDKPlatform.NDKPlatformLogs("Load platformDeviceId 1 Result : + " + platformDeviceId);
                } catch (IOException e) {
                    // Resetting on failure lets the private-path read below run.
                    platformDeviceId = "";
                    NDKPlatform.NDKPlatformLogs("Load platformDeviceId 1 Exception : + " + e.getMessage());
                }
            }
        }

        // 上一步没读取成功，从之前保存的路径读取
        if(platformDeviceId.equals(""))
        {
            // Also reached when the external file exists but is empty.
            File saveFile = new File(MainAct.getPrivateDataPath(), strPlatformFile);
            NDKPlatform.NDKPlatformLogs("Load platformDeviceId 2 From : + " + MainAct.getPrivateDataPath() + "/" +
                    strPlatformFile);
            if (saveFile.exists()) {
                NDKPlatform.NDKPlatformLogs("Load platformDeviceId 2 exists:" + saveFile.getPath());

                try {
                    FileInputStream inStream = new FileInputStream(saveFile);
                    // 获得文件的大小
                    int length = inStream.available();

                    byte[] buffer = new byte[length];
                    inStream.read(buffer);
                    platformDeviceId = new String(buffer, "UTF-8");
                    if(!platformDeviceId.equals("")){
                        macAddress = platformDeviceId;
                    }
                    Log.i("platformDeviceId", "exists:" + platformDeviceId);
                    inStream.close();

                    NDKPlatform.NDKPlatformLogs("Load platformDeviceId 2 Result : + " + platformDeviceId);
                } catch (IOException e) {
                    platformDeviceId = "";
                    NDKPlatform.NDKPlatformLogs("Load platformDeviceId 2 Exception : + " + e.getMessage());
                }
            }
        }

        // The saved flag is restored only together with a loaded identifier; otherwise
        // isDangerAccount keeps its current value.
        if(!platformDeviceId.equals(""))
        {
            // 将恶意标志读取出来
            if(MainAct.readXMLInt("sysinfo", "is_danger_account") == 1) {
                isDangerAccount = true;
            }else{
                isDangerAccount = false;
            }
        }

        NDKPlatform.NDKPlatformLogs("Load platformDeviceId : [" + platformDeviceId +"]");

        return !platformDeviceId.equals("");
    }

    private static void saveStoredPlatformDeviceId() {
        // The write location comes from HttpUrl.getLogsPath rather than from either path
        // expression used for reading.
        String filePath = HttpUrl.getLogsPath("");

        File saveFile = new File(filePath, strPlatformFile);

        Log.i("platformDeviceId", "save file " + filePath);
        NDKPlatform.NDKPlatformLogs("saveStoredPlatformDeviceId begin : " + saveFile.getPath());
        try {
            // An existing file is never overwritten, so the first saved identifier stays in place.
            if (!saveFile.exists()) {
                File file = new File(filePath + "/");
                // If the directory is missing and mkdirs fails, nothing is written and nothing is
                // logged.
                if (file.exists() || file.mkdirs()){
                    FileOutputStream outStream = new FileOutputStream(saveFile);
                    outStream.write(platformDeviceId.getBytes());
                    outStream.close();

                    NDKPlatform.NDKPlatformLogs("saveStoredPlatformDeviceId save : " + platformDeviceId);

                    Log.i("platformDeviceId", "not exists:" + platformDeviceId);
                }
            }

        } catch (IOException e) {
            Log.d("YTUUID", "save platformId failed : " + e.getMessage());
        }
    }
}
