/*
 * Stand-in for the Facebook SDK (a sign-in and social service that is not rebuilt here): only the
 * members the game calls, written from its callers.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

/**
 * The game request screen is started for a result; a success carries the "request" extra.
 */
public class GameRequestDialog {
    public static final int REQUEST_CODE = 64207;
    private final Activity mActivity;

    public GameRequestDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, new CallbackManager.Success<Result>() {
            public Result from(Intent data) {
                return new Result(data == null ? null : data.getStringExtra("request"));
            }
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent("com.facebook.GAME_REQUEST").putExtra("message", content.getMessage())
                .putExtra("to", content.getRecipients().toString()).putExtra("action_type", content.getActionType().name())
                .putExtra("object_id", content.getObjectId());
        mActivity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static final class Result {
        private final String mRequestId;

        Result(String requestId) {
            mRequestId = requestId;
        }

        public String getRequestId() {
            return mRequestId;
        }
    }
}
