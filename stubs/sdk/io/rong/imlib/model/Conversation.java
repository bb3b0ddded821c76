/*
 * Stand-in for the RongIM IM cloud SDK's conversation model, which is not served anywhere reachable.
 * Only the members the app calls.
 */
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE, GROUP
    }
}
