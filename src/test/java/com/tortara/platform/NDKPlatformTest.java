/*
 * Drives NdkToJava's social and payment commands and reads their outcome from EngineCalls, which
 * records each engine call as its name and bracketed arguments. GraphRequest answers each graph
 * path from JSON registered beforehand with setAnswer. Login and dialog screens are closed with
 * answer(). start() logs out and clears the recorded calls, because both the login token and the
 * call list are static and would otherwise carry over between tests.
 */
package com.tortara.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.tortara.EngineCalls;
import com.tortara.rome.MainAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The engine's social and payment commands, as the engine makes them through NdkToJava. */
@RunWith(RobolectricTestRunner.class)
public class NDKPlatformTest {
    private MainAct act;

    @Before
    public void start() {
        act = Robolectric.buildActivity(MainAct.class).setup().get();
        LoginManager.getInstance().logOut();
        EngineCalls.calls.clear();
    }

    /** The player answers the screen the command opened. */
    private void answer(int resultCode, Intent data) {
        // This takes the next screen started for a result and returns a result to the activity, as
        // if the player had closed that screen. In CallbackManager, RESULT_OK means success, an
        // "error" extra means error, and anything else means cancel.
        ShadowActivity.IntentForResult screen = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(screen.intent, resultCode, data);
    }

    @Test
    public void loginThenFriendsThenGameInvite() {
        GraphRequest.setAnswer("me", "{\"id\":\"7\",\"email\":\"ann@example.com\",\"name\":\"Ann\"}");
        GraphRequest.setAnswer("me/friends", "{\"data\":[{\"id\":\"1\",\"name\":\"Ann\"},{\"id\":\"2\",\"name\":\"Bo\"}]}");
        NdkToJava.CallConentToSocial(100, "");
        answer(Activity.RESULT_OK, null);
        // Command 100 reports 1 for success and the "me" answer as id|email|name.
        assertTrue(EngineCalls.has("SendToEngineSocialtoLua[100, 1, 7|ann@example.com|Ann, 1]"));

        // Command 103 opens no screen here, since the login above already made a token current.
        // Friends come back as id|name pairs joined by commas.
        NdkToJava.CallConentToSocial(103, "");
        assertTrue(EngineCalls.has("SendToEngineSocialtoLua[103, 1, 1|Ann,2|Bo, 1]"));
        GraphRequest.setAnswer("/me/invitable_friends", "{}");
        // An answer without a "data" array comes back as 0 with "no data".
        NdkToJava.CallConentToSocial(102, "");
        assertTrue(EngineCalls.has("SendToEngineSocialtoLua[102, 0, no data, 1]"));

        // Command 104 takes four '|'-separated fields. A result carrying a "request" extra is
        // reported as succ.
        NdkToJava.CallConentToSocial(104, "a,b|hi|askfor|o1");
        answer(Activity.RESULT_OK, new Intent().putExtra("request", "r1"));
        assertTrue(EngineCalls.has("SendToEngineSocialtoLua[104, 1, succ, 1]"));
        // An empty fourth field is reported as "param error" without any screen being answered.
        NdkToJava.CallConentToSocial(104, "a|hi|send|");
        assertTrue(EngineCalls.has("SendToEngineSocialtoLua[104, 0, param error, 1]"));
    }

    @Test
    public void postAsksForLoginThenPublishPermissionThenPosts() {
        GraphRequest.setAnswer("me/feed", "{\"id\":\"p1\"}");
        // With no token, the first answer completes the read login and the second the
        // publish-permission login. Only then is me/feed posted.
        NdkToJava.CallConentToSocial(108, "hi|0|0");
        answer(Activity.RESULT_OK, null);
        answer(Activity.RESULT_OK, null);
        assertTrue(EngineCalls.has("SendToEngineSocialtoLua[108, 1, succ, 1]"));
    }

    @Test
    public void cancelledOrFailedLoginIsReported() {
        NdkToJava.CallConentToSocial(100, "");
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled screen is reported as 0 with "Cancel".
        assertTrue(EngineCalls.has("SendToEngineSocialtoLua[100, 0, Cancel, 1]"));
        NdkToJava.CallConentToSocial(103, "");
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "offline"));
        // An "error" extra wins over RESULT_OK and is reported with the "facebook Error : "
        // prefix.
        assertTrue(EngineCalls.has("SendToEngineSocialtoLua[103, 0, facebook Error : offline, 1]"));
    }

    @Test
    public void paymentWithoutGooglePlayIsRefused() {
        // No billing service is bound in this environment, so command 110 fails at once. The last
        // recorded call is checked, not just any recorded call.
        NdkToJava.NDKPlatformPayment("gem_100", "s1", "role9", "", "", "");
        assertEquals("SendToEngineSocialtoLua[110, 0, Billing service unavailable on device., 1]",
                EngineCalls.calls.get(EngineCalls.calls.size() - 1));
    }
}
