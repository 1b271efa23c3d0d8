/*
 * Passes the engine's platform requests to Java. Log lines go both to logcat and back to the
 * engine, numbered social commands and the login calls go to FaceBookSDK, and payments run through
 * the Google Play Billing library. Results reach the engine through SendToEngineSocialtoLua with a
 * type number, 110 for payments. A payment is a chain of callbacks on one new BillingClient:
 * connect, look up the product, open the purchase flow, then receive the purchase. Any failing
 * step sends 0 with the library's debug message.
 */
package com.tortara.platform;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.tortara.rome.MainAct;

import java.util.Arrays;
import java.util.List;

/**
 * The engine's platform calls: logs, the social commands served by FaceBookSDK and payments
 * through Google Play.
 */
public class NDKPlatform {
    private static final String TAG = "NDKPlatform";
    /**
     * The type number the engine gets with every payment result.
     */
    private static final int PAYMENT = 110;

    public static int m_nIsNeedWaitChooseServer = 0;

    // The log server's upload address; the default points at this machine.
    public static String uploadLogUrl = "http://127.0.0.1:8080/upload";

    public static native void nativePlatLogs(String slog);

    /**
     * ntype names the request; in the payment path, nresult is 1 with an order id and 0 with a
     * failure message.
     */
    public static native void SendToEngineSocialtoLua(int ntype, int nresult, String str, int nlua);

    public static void NDKPlatformLogs(String slog) {
        // Goes to logcat and also to the engine, so each line appears in both logs.
        Log.d(TAG, slog);
        nativePlatLogs(slog);
    }

    public static void CallConentToSocial(int ntype, String conent) {
        // Any number not listed, 101 and 105 to 107 among them, is only logged, and the engine
        // hears nothing back.
        switch (ntype) {
            case 99:
                FaceBookSDK.checkFacebookInit();
                break;
            case 100:
                FaceBookSDK.loginFacebookSDK();
                break;
            case 102:
                FaceBookSDK.requestInvitableFriends();
                break;
            case 103:
                FaceBookSDK.requestPlayedFriends();
                break;
            case 104:
                FaceBookSDK.requestGameInvite(conent);
                break;
            case 108:
                FaceBookSDK.requestPublishNoDialog(conent);
                break;
            case 109:
                FaceBookSDK.requestShareLink(conent, 109);
                break;
            default:
                Log.d(TAG, "CallConentToSocial unknown type : " + ntype);
                break;
        }
    }

    public static void NDKPlatformInit() {
        FaceBookSDK.checkFacebookInit();
    }

    public static void NDKPlatformLogin() {
        FaceBookSDK.loginFacebookSDK();
    }

    public static void NDKPlatformLogout() {
        FaceBookSDK.logoutFacebookSDK();
    }

    public static void NDKPlatformChangeUser() {
        NDKPlatformLogout();
        NDKPlatformLogin();
    }

    private static void paymentFailed(BillingResult result) {
        // The response code goes only to the logs; the engine gets 0 and the debug message.
        NDKPlatformLogs("NDKPlatformPayment failed : " + result.getResponseCode() + " " + result.getDebugMessage());
        SendToEngineSocialtoLua(PAYMENT, 0, result.getDebugMessage(), 1);
    }

    /**
     * Buys the in-app product subject through Google Play; serverid and parm1 go with the purchase
     * as its account and profile ids. The engine gets 110 with the order id, or 0 with the reason.
     */
    public static void NDKPlatformPayment(final String subject, final String serverid, final String parm1, String parm2, String parm3, String parm4) {
        NDKPlatformLogs("NDKPlatformPayment subject=" + subject + ",serverid=" + serverid + ",parm1=" + parm1
                + ",parm2=" + parm2 + ",parm3=" + parm3 + ",parm4=" + parm4);
        // A new client is built for every payment; the billing library refuses to build one unless
        // pending purchases are enabled.
        final BillingClient client = BillingClient.newBuilder(MainAct.dipanMainAct).enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        // Success needs an OK code and at least one purchase, and only the first
                        // purchase's order id is sent; a user's cancel arrives here as a non-OK
                        // code and reports 0.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                            SendToEngineSocialtoLua(PAYMENT, 1, purchases.get(0).getOrderId(), 1);
                        } else {
                            paymentFailed(result);
                        }
                    }
                }).build();
        // startConnection returns at once; the lookup and the flow run from its callback, because
        // both need a connected client.
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    paymentFailed(result);
                    return;
                }
                // Looks up a single in-app product whose id is subject.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(subject))
                        .setType(BillingClient.SkuType.INAPP).build();
                client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null && !details.isEmpty()) {
                            // result is replaced by the launch's own result, so the one check
                            // below covers both a failed lookup and a failed launch. An OK launch
                            // only means the purchase screen opened; the outcome comes to
                            // onPurchasesUpdated.
                            result = client.launchBillingFlow(MainAct.dipanMainAct, BillingFlowParams.newBuilder()
                                    .setSkuDetails(details.get(0)).setObfuscatedAccountId(serverid)
                                    .setObfuscatedProfileId(parm1).build());
                        }
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            paymentFailed(result);
                        }
                    }
                });
            }

            public void onBillingServiceDisconnected() {
                // A lost connection is only logged.
                Log.d(TAG, "NDKPlatformPayment billing service disconnected");
            }
        });
    }
}
