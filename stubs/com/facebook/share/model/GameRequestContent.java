/*
 * Stand-in for the Facebook SDK (a sign-in and social service that is not rebuilt here): only the
 * members the game calls, written from its callers.
 */
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    public enum ActionType {
        SEND,
        ASKFOR,
        TURN
    }

    /**
     * The content keeps the builder itself, so later setter calls on that builder change it, while
     * the Facebook SDK copies the values when it builds.
     */
    private final Builder mBuilder;

    private GameRequestContent(Builder builder) {
        mBuilder = builder;
    }

    public String getMessage() {
        return mBuilder.mMessage;
    }

    public List<String> getRecipients() {
        return mBuilder.mRecipients;
    }

    public ActionType getActionType() {
        return mBuilder.mActionType;
    }

    public String getObjectId() {
        return mBuilder.mObjectId;
    }

    public static class Builder {
        private String mMessage;
        private List<String> mRecipients;
        private ActionType mActionType;
        private String mObjectId;

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            mRecipients = recipients;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            mActionType = actionType;
            return this;
        }

        public Builder setObjectId(String objectId) {
            mObjectId = objectId;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
