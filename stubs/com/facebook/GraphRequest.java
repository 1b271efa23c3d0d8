/*
 * Stand-in for the Facebook SDK (a sign-in and social service that is not rebuilt here): only the
 * members the game calls, written from its callers.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * No Graph server is here: a request, whatever its method, is answered with the JSON put
 * beforehand for its graph path with setAnswer, or with an error when there is none.
 */
public class GraphRequest {
    private static final Map<String, String> sAnswers = new HashMap<String, String>();

    private final String mGraphPath;
    private Bundle mParameters;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    public static void setAnswer(String graphPath, String json) {
        sAnswers.put(graphPath, json);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mGraphPath = graphPath;
        mParameters = parameters;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, new Callback() {
            public void onCompleted(GraphResponse response) {
                JSONObject answer = response.getJSONObject();
                callback.onCompleted(answer == null ? null : answer.optJSONArray("data"), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        String answer = sAnswers.get(mGraphPath);
        GraphResponse response;
        try {
            response = answer == null
                    ? new GraphResponse(null, new FacebookRequestError(404, "no answer for " + mGraphPath))
                    : new GraphResponse(new JSONObject(answer), null);
        } catch (JSONException e) {
            response = new GraphResponse(null, new FacebookRequestError(500, e.getMessage()));
        }
        mCallback.onCompleted(response);
    }
}
