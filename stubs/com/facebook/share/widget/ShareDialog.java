/*
 * Stand-in for the Facebook SDK (a sign-in and social service that is not rebuilt here): only the
 * members the game calls, written from its callers.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * The share screen is started for a result; a success carries the "post_id" extra.
 */
public class ShareDialog {
    public static final int REQUEST_CODE = 64208;
    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, new CallbackManager.Success<Sharer.Result>() {
            public Sharer.Result from(Intent data) {
                return new Sharer.Result(data == null ? null : data.getStringExtra("post_id"));
            }
        });
    }

    public boolean canShow(ShareLinkContent content) {
        return content.getContentUrl() != null && !content.getContentUrl().toString().isEmpty();
    }

    public void show(ShareLinkContent content) {
        mActivity.startActivityForResult(new Intent("com.facebook.SHARE").putExtra("link", content.getContentUrl().toString()), REQUEST_CODE);
    }
}
