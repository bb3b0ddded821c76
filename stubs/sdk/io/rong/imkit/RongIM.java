/*
 * Stand-in for the RongIM IM cloud SDK (io.rong.imkit), which is not served anywhere reachable.
 * Only the members the app calls; no cloud behind it. Conversation settings (top, notification status) are
 * kept in memory, and the conversation screen the SDK would open is the plain ConversationActivity.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class RongIM {

    private static final RongIM INSTANCE = new RongIM();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Conversation> conversations = new HashMap<>();

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIMClient.connect(token, callback);
    }

    /** The conversation, or null when it has never been set up. */
    public void getConversation(Conversation.ConversationType type, String targetId,
                                RongIMClient.ResultCallback<Conversation> callback) {
        Conversation conversation = conversations.get(type + "/" + targetId);
        answer(callback, conversation);
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        Conversation conversation = conversations.get(type + "/" + targetId);
        answer(callback, conversation == null ? Conversation.ConversationNotificationStatus.NOTIFY
                : conversation.getNotificationStatus());
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean top,
                                     RongIMClient.ResultCallback<Boolean> callback) {
        conversation(type, targetId).setTop(top);
        answer(callback, true);
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  Conversation.ConversationNotificationStatus status,
                                                  RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        conversation(type, targetId).setNotificationStatus(status);
        answer(callback, status);
    }

    /** The cloud keeps no messages here, so there is nothing to clear. */
    public void clearMessages(Conversation.ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
        answer(callback, true);
    }

    /** Opens the conversation screen with the SDK's rong:// address. */
    public void startPrivateChat(Context context, String targetId, String title) {
        Uri uri = Uri.parse("rong://" + context.getPackageName() + "/conversation/private").buildUpon()
                .appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.setData(uri);
        context.startActivity(intent);
    }

    private Conversation conversation(Conversation.ConversationType type, String targetId) {
        Conversation conversation = conversations.get(type + "/" + targetId);
        if (conversation == null) {
            conversation = new Conversation();
            conversations.put(type + "/" + targetId, conversation);
        }
        return conversation;
    }

    private <T> void answer(final RongIMClient.ResultCallback<T> callback, final T value) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(value);
                }
            });
        }
    }
}
