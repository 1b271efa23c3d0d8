/*
 * Tests HttpUrl's log upload and its choice of logs folder, posting to a local LogServer that
 * hands back each captured request through next(). Setup builds MainAct before anything else
 * because the logs path is derived from MainAct's private data path. It then writes "engine log"
 * to engine.txt in that folder, so each upload has a real file to send.
 */
package com.tortara.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.tortara.LogServer;
import com.tortara.rome.MainAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlTest {
    @Before
    public void start() throws Exception {
        Robolectric.buildActivity(MainAct.class).setup();
        FileOutputStream out = new FileOutputStream(HttpUrl.getLogsPath("engine.txt"));
        out.write("engine log".getBytes());
        out.close();
    }

    @Test
    public void uploadPostsTheFileWithItsFields() throws Exception {
        try (LogServer server = new LogServer()) {
            // With zip flag 0 the request starts with the form fields on one URL-encoded line
            // ("King & Co" becomes King+%26+Co). A multipart part named by the remote name
            // follows, holding the file's bytes unchanged.
            HttpUrl.uploadFile("com.gametrend.btw", server.url, "engine.txt", "gcm_engine.txt", "King & Co", "US_Pixel 7", 0);
            String request = server.next(5);
            assertTrue(request, request.startsWith("pkg=com.gametrend.btw&zip=0&account=King+%26+Co&parm=US_Pixel+7\n"));
            assertTrue(request, request.contains("name=\"gcm_engine.txt\"; filename=\"gcm_engine.txt\"\r\n"));
            assertTrue(request, request.contains("\r\n\r\nengine log\r\n"));

            HttpUrl.uploadFile("com.gametrend.btw", server.url, "engine.txt", "nolua_engine.txt", "a", "b", 1);
            request = server.next(5);
            // The part body runs from the blank line after the part headers up to the closing
            // boundary. ISO-8859-1 maps each char back to one byte, so the zip bytes survive the
            // round trip through String.
            String part = request.substring(request.indexOf("\r\n\r\n") + 4, request.lastIndexOf("\r\n--"));
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(part.getBytes("ISO-8859-1")));
            assertEquals("nolua_engine.txt", zip.getNextEntry().getName());
            assertEquals("engine log", new String(HttpUrl.readAll(zip)));

            // A local file that does not exist posts nothing, so next(1) returns null once its
            // wait ends.
            HttpUrl.uploadFile("com.gametrend.btw", server.url, "none.txt", "gcm_engine.txt", "a", "b", 0);
            assertNull(server.next(1));
        }
    }

    @Test
    public void logsFolderIsExternalOnlyWithThePermission() {
        // Without WRITE_EXTERNAL_STORAGE, an empty name yields the private data path itself with a
        // trailing slash.
        assertEquals(MainAct.getPrivateDataPath() + "/", HttpUrl.getLogsPath(""));
        // Once the permission is granted, the same call resolves under external storage in
        // gametrendlogs/com.gametrend.btw.
        shadowOf(MainAct.dipanMainAct.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "gametrendlogs/com.gametrend.btw/a.txt").getPath(),
                HttpUrl.getLogsPath("a.txt"));
    }
}
