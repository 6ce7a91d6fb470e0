/*
 * Plain field holder with no behavior; callers set and read fields directly.
 */
package com.obvimex.chat;

final class ConversationSummary {
    String uuid;
    String title;
    String targetIdentity;
    String lastBody;
    String senderIdentity;
    long updatedAt;
}
