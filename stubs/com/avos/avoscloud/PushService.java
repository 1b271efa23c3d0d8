/*
 * Stand-in for the AVOS Cloud SDK's push service (LeanCloud, not served here): there is no push
 * server, so the service that AVOSReceiver restarts does nothing.
 */
package com.avos.avoscloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
