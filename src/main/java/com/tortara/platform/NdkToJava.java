/*
 * Bridges the game's native engine and Java. InitRender gathers a device id, locale and storage
 * permission and passes them with log paths to nativeInitRender. The static methods forward native
 * requests for input boxes, alerts, memory figures, social sharing and platform login or payment
 * to DipanGLSurfaceView and NDKPlatform. The slg_intolua setting is read into sIntoLua before
 * being set to "1", and a non-empty value tells uploadnoluaLogs to upload the stored engine log.
 */
package com.tortara.platform;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.avos.avoscloud.AVInstallation;
import com.tortara.Render.DipanGLSurfaceView;
import com.tortara.billing.util.HttpUrl;
import com.tortara.rome.MainAct;

import java.util.Locale;

public class NdkToJava {
	/**
	 * Implemented in native code through JNI; calling it before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public native void nativeInitRender(String cpackageName,int needUpdateLog,String suploadurl,String engineLogPath, String crashAppPath,String acoountLog);
	private static final char[] mChars = "0123456789ABCDEF".toCharArray();
    /**
     * Holds the slg_intolua value read by InitRender; uploadnoluaLogs clears it after its upload
     * step.
     */
    private static String sIntoLua = "";
	public void InitRender(String packageName)
	{
    	String platformDeviceId= "";
        try {
            // If the id lookup throws, the exception is logged and an empty account id is used.
            platformDeviceId    = YTUUID.getUUID(MainAct.dipanMainAct);
            Log.d("NdkToJava", "platformDeviceId = " + platformDeviceId);
        } catch(Exception e) {
            Log.d("NdkToJava", "YTUUID.getUUID Error = " + e.getMessage());
        }

		// Builds the log parameters passed to native code; with id "abc", country "US" and model
		// "X1" it reads "zip=1&account=abc&parm=US_X1".
		String parmlog = "zip=" + 1 + "&account=" + platformDeviceId + "&parm=" + Locale.getDefault().getCountry()+ "_" + Build.MODEL;
		// The old value is read before "1" is written, so sIntoLua reflects the state from before
		// this call.
		sIntoLua = MainAct.readXMLData("slg_notice", "slg_intolua");
		MainAct.saveXMLData("slg_notice", "slg_intolua", "1");
        int nNeedUpdateLog = 0;
        // Native log updating is requested (1) only when write access to external storage is
        // granted.
        if(MainAct.dipanMainAct.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            nNeedUpdateLog = 1;
        }
        Log.d("NdkToJava", "packageName=" + packageName + ",nNeedUpdateLog=" + nNeedUpdateLog);
		nativeInitRender(packageName, nNeedUpdateLog,NDKPlatform.uploadLogUrl, "stdout/engine.txt", "crash_app.txt", parmlog);
    }
    public static void uploadnoluaLogs()
    {
        // This lookup runs before the thread starts, so an exception from it reaches the caller
        // instead of being logged.
        final String platformDeviceId= YTUUID.getUUID(MainAct.dipanMainAct);

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The installation record is tagged with country, model and app version;
                        // any exception here is logged, and the log upload below still runs.
                        AVInstallation installation = AVInstallation.getCurrentInstallation();
                        installation.put("Country", Locale.getDefault().toString());
                        installation.put("phonemodel", Build.MODEL);
                        try {
                            PackageManager manager   = MainAct.dipanMainAct.getPackageManager();
                            String packageName       = MainAct.dipanMainAct.getApplication().getPackageName();

                            installation.put("appVersion", manager.getPackageInfo(packageName, 0).versionName);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.d("NdkToJava", "appVersion package not found");
                        }catch (NullPointerException e) {
                            Log.d("NdkToJava", "NullPointerException : " + e.getMessage());
                        }

                        installation.saveInBackground();
                    }catch(Exception e) {
                        Log.d("NdkToJava", "uploadnoluaLogs Exception " + e.getMessage());
                    }


                    // Only a non-empty sIntoLua triggers the upload of stdout/engine_up.txt under
                    // the name nolua_engine.txt.
                    if (!sIntoLua.equals(""))
                    {
                        String sparm = Locale.getDefault().getCountry() + "_" + Build.MODEL;
                        Log.e("InitRender", "sparm:" + sparm);
                        Log.e("InitRender", "saccount:" + platformDeviceId);
                        HttpUrl.uploadFile(MainAct.dipanMainAct.getPackageName(), NDKPlatform.uploadLogUrl, "stdout/engine_up.txt", "nolua_engine.txt", platformDeviceId, sparm, 1);
                    }
                    // The local engine_up file is deleted and the flag cleared whether or not an
                    // upload was started.
                    String newpath = HttpUrl.getLogsPath("stdout/engine_up.txt");
                    HttpUrl.delFile(newpath);
                    sIntoLua = "";
                }
            }).start();
        }catch(ExceptionInInitializerError e) {
            Log.d("NdkToJava", "uploadnoluaLogs ExceptionInInitializerError " + e.getMessage());
        }
    }

    public static void renderscreen()
    {
    	DipanGLSurfaceView.renderscreen();
    }

    public static void CallConentToSocial(int ntype,String conent)
    {
        NDKPlatform.CallConentToSocial(ntype,conent);
    }

    /**
     * Copies bytes up to the first zero byte, one char per byte with no charset decoding; for
     * example, {72, 105, 0, 65} gives "Hi".
     */
    public static String ByteToString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while(i < bytes.length && bytes[i] != 0)
        {
            sb.append((char) bytes[i]);
            i++;
        }
        return sb.toString();
    }

    public static void NdkCreateInput(int id,int type,int inputType,String font,int fontSize,int color,int isLine,int x,int y
    ,int w,int h,byte [] stextbyte,String hint,int num,int isEnter)
    {
        // Decodes with the platform default charset and, unlike ByteToString, keeps any zero
        // bytes.
        String stext = new String(stextbyte);
    	DipanGLSurfaceView.NdkCreateInput(id,type,inputType,font,fontSize,color,isLine,x,y,w,h,stext,hint,num,isEnter);
    }

    public static void NdkResetInput(int id,int type,int x,int y
            ,int w,int h,byte [] stextbyte)
    {
        String stext = new String(stextbyte);
    	DipanGLSurfaceView.NdkResetInput(id,type,x,y,w,h,stext);
    }

    public static void AlertBox(int ntype, int nnum1, int nnum2, int nnum3, String pszstr)
    {
    	DipanGLSurfaceView.AlertBox(ntype, nnum1, nnum2, nnum3, pszstr);
    }

    public static double GetMemory(int ntype)
    {
    	return DipanGLSurfaceView.GetMemory(ntype);
    }

	public static void NDKPlatformPayment(String subject, String serverid, String parm1, String parm2, String parm3,String parm4)
	{
		NDKPlatform.NDKPlatformPayment(subject,serverid, parm1,parm2, parm3,parm4);
	}

    public static void NDKPlatformInit()
    {
        NDKPlatform.NDKPlatformInit();
    }

    public static void NDKPlatformLogin()
	{
        NDKPlatform.NDKPlatformLogin();
    }
    public static void NDKPlatformChangeUser()
    {
        NDKPlatform.NDKPlatformChangeUser();
    }
    public static void NDKPlatformLogout()
    {
        NDKPlatform.NDKPlatformLogout();
    }
}
