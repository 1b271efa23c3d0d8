/*
 * Checks how YTUUID picks and keeps a device id. The first getUUID writes the id to "systeminfo"
 * in the private data path, and later calls read it back even after the sources change. The tests
 * delete that file and, through ReflectionHelpers, blank Build.SERIAL, ANDROID_ID, the Firebase
 * instance id and the static macAddress to steer which source is used.
 */
package com.tortara.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tortara.billing.util.HttpUrl;
import com.tortara.rome.MainAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class YTUUIDTest {
    private MainAct act;
    private File stored;

    @Before
    public void start() {
        act = Robolectric.buildActivity(MainAct.class).setup().get();
        stored = new File(MainAct.getPrivateDataPath(), "systeminfo");
    }

    @Test
    public void storedIdIsGivenAgain() throws Exception {
        String id = YTUUID.getUUID(act);
        assertEquals(id, new String(HttpUrl.readAll(new FileInputStream(stored))));
        // Once the file exists, a changed serial does not change the id, and a device-derived id
        // leaves isDangerAccount false.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "another");
        assertEquals(id, YTUUID.getUUID(act));
        assertFalse(YTUUID.isIsDangerAccount());
    }

    @Test
    public void unknownSerialIsNoId() {
        stored.delete();
        // A serial of Build.UNKNOWN is passed over, and ANDROID_ID "a1" is returned unchanged.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        assertEquals("a1", YTUUID.getUUID(act));
    }

    @Test
    public void randomIdWhenEverySourceIsEmptyIsFlaggedAndReadBack() {
        stored.delete();
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        ReflectionHelpers.setField(FirebaseInstanceId.getInstance(), "mId", "");
        // With every source empty, a random UUID is made; the fromString round trip confirms its
        // canonical form.
        ReflectionHelpers.setStaticField(YTUUID.class, "macAddress", null);

        String id = YTUUID.getUUID(act);
        assertEquals(id, UUID.fromString(id).toString());
        assertTrue(YTUUID.isIsDangerAccount());
        // After the flag is reset, reading the stored random id back sets it again. The flag
        // therefore follows the stored id, not only the moment the id was made.
        ReflectionHelpers.setStaticField(YTUUID.class, "isDangerAccount", false);
        assertEquals(id, YTUUID.getUUID(act));
        assertTrue(YTUUID.isIsDangerAccount());
    }
}
