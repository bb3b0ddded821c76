/*
 * Thin wrappers that pin or unpin a RongIM conversation and switch its notifications between
 * do-not-disturb and notify; both do nothing when RongIM.getInstance() returns null, and the
 * context parameter is not used.
 */
package cn.evvomex.utils;

import android.content.Context;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

/**
 * 融云会话设置
 */
public class OperationRong {

    /** 置顶或取消置顶 */
    public static void setConversationTop(Context context, Conversation.ConversationType type, String szTargetId, boolean bTop) {
        if (RongIM.getInstance() != null) {
            // The result callback is null here, and in the notification call below, so success or
            // failure is never reported back.
            RongIM.getInstance().setConversationToTop(type, szTargetId, bTop, null);
        }
    }

    /** 消息免打扰(bIgnore 为 true)或提醒 */
    public static void setConverstionNotif(Context context, Conversation.ConversationType type, String szTargetId, boolean bIgnore) {
        if (RongIM.getInstance() != null) {
            RongIM.getInstance().setConversationNotificationStatus(type, szTargetId, bIgnore
                    ? Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
                    : Conversation.ConversationNotificationStatus.NOTIFY, null);
        }
    }
}
