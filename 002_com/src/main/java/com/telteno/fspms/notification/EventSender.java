/*
 * Sends data-change notifications either immediately or deferred for batching.
 */
package com.telteno.fspms.notification;

import com.telteno.fspms.api.notification.FspmsDataChangeEvent;

public interface EventSender {

    void send(final FspmsDataChangeEvent event);

    void sendDomainTreeChangedLater();

}
