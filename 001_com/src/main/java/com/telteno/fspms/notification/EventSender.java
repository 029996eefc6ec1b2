/*
 * Notification-sending contract whose methods all default to no-ops, so an implementation
 * overrides only what it supports.
 */
package com.telteno.fspms.notification;

import com.telteno.fspms.api.notification.EventType;
import com.telteno.fspms.api.notification.MessageType;

public interface EventSender {
    default void sendNow(EventType event) {
    }

    default void sendLater(EventType event) {
    }

    default <T> void sendNow(MessageType<T> event, T data) {
    }
}
