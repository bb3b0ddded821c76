/*
 * Stand-in for the RongIM IM cloud SDK's conversation model, which is not served anywhere reachable.
 * Only the members the app calls.
 */
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE, GROUP;

        /** The type's name in the SDK's conversation addresses ("private", "group"). */
        public String getName() {
            return name().toLowerCase();
        }
    }

    public enum ConversationNotificationStatus {
        DO_NOT_DISTURB, NOTIFY
    }

    private boolean top;
    private ConversationNotificationStatus notificationStatus = ConversationNotificationStatus.NOTIFY;

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public ConversationNotificationStatus getNotificationStatus() {
        return notificationStatus;
    }

    public void setNotificationStatus(ConversationNotificationStatus status) {
        this.notificationStatus = status;
    }
}
