package com.tortara.billing.util;

import android.Manifest;
import android.os.Environment;
import android.util.Log;

import com.tortara.rome.MainAct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The logs folder and the upload of its files to the log server.
 */
public class HttpUrl {
    private static final String TAG = "HttpUrl";
    private static final String BOUNDARY = "----gametrendlogs";

    /**
     * name in the logs folder: on external storage when it may be written, else in the private
     * folder. getLogsPath("") is the folder itself.
     */
    public static String getLogsPath(String name) {
        if (MainAct.dipanMainAct.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return Environment.getExternalStorageDirectory().getPath() + "/gametrendlogs/" + MainAct.dipanMainAct.getPackageName() + "/" + name;
        }
        return MainAct.getPrivateDataPath() + "/" + name;
    }

    public static void delFile(String path) {
        new File(path).delete();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Posts the logs file localPath to url as the multipart part remoteName, zipped when zip is 1,
     * with pkg, zip, account and parm in the query. A path that leads out of the logs folder is
     * not sent. Runs on the caller's thread.
     */
    public static void uploadFile(String packageName, String url, String localPath, String remoteName, String account, String parm, int zip) {
        File file = new File(getLogsPath(localPath));
        if (!file.exists()) {
            Log.d(TAG, "uploadFile no file : " + file.getPath());
            return;
        }
        try {
            if (!file.getCanonicalPath().startsWith(new File(getLogsPath("")).getCanonicalPath() + File.separator)) {
                Log.d(TAG, "uploadFile not in the logs folder : " + localPath);
                return;
            }
            byte[] data = readAll(new FileInputStream(file));
            if (zip == 1) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                ZipOutputStream zipOut = new ZipOutputStream(zipped);
                zipOut.putNextEntry(new ZipEntry(remoteName));
                zipOut.write(data);
                zipOut.close();
                data = zipped.toByteArray();
            }
            String query = "pkg=" + URLEncoder.encode(packageName, "UTF-8") + "&zip=" + zip
                    + "&account=" + URLEncoder.encode(account, "UTF-8") + "&parm=" + URLEncoder.encode(parm, "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + query).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = conn.getOutputStream();
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + remoteName + "\"; filename=\"" + remoteName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();
            Log.d(TAG, "uploadFile " + remoteName + " : " + conn.getResponseCode());
            conn.disconnect();
        } catch (IOException e) {
            Log.d(TAG, "uploadFile failed : " + e.getMessage());
        }
    }
}
