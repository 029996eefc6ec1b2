/*
 * Publishes notification events to the persistent "/notifications" Bayeux channel, either at once
 * or by queuing event types that a scheduled job flushes later. The constructor creates the
 * channel and handshakes a local server session, which is used as the publisher when the current
 * thread has no Bayeux client id bound. Deferred types live in a concurrent set shared between
 * callers and the scheduler, and an immediate send of a type cancels any pending deferred copy of
 * it.
 */
package com.telteno.fspms.notification;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.fspms.api.notification.EventMessage;
import com.telteno.fspms.api.notification.EventType;
import com.telteno.fspms.api.notification.MessageType;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cometd.bayeux.Session;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ConfigurableServerChannel;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.springframework.scheduling.annotation.Scheduled;

public class BayeuxEventSender implements EventSender {
    private final BayeuxServer bayeuxServer;
    private final Session fromPms;
    /**
     * A set, so several sendLater calls for one type between flushes collapse into a single
     * publish.
     */
    private final Set<EventType> deferredEvents = ConcurrentHashMap.newKeySet();

    public BayeuxEventSender(BayeuxServer bayeuxServer) {
        this.bayeuxServer = bayeuxServer;
        bayeuxServer.createChannelIfAbsent("/notifications",
                (ConfigurableServerChannel.Initializer) channel -> channel.setPersistent(true));
        LocalSession pmsLocalSession = bayeuxServer.newLocalSession("fspms");
        pmsLocalSession.handshake();
        fromPms = pmsLocalSession.getServerSession();
    }

    @Override
    public void sendNow(EventType type) {
        publish(type, null);
        // Removal comes after publishing, so a deferred copy queued earlier is dropped because
        // this send already covers it.
        deferredEvents.remove(type);
    }

    @Override
    public void sendLater(EventType type) {
        deferredEvents.add(type);
    }

    @Override
    public <T> void sendNow(MessageType<T> event, T data) {
        publish(event.getEventType(), event.serialize(data));
        deferredEvents.remove(event.getEventType());
    }

    /**
     * Runs every 60000 ms unless the property overrides the rate.
     */
    @Scheduled(fixedRateString = "${refreshNotificationEventsDelay:60000}")
    public void sendDeferredEvents() {
        Iterator<EventType> iterator = deferredEvents.iterator();
        while (iterator.hasNext()) {
            publish(iterator.next(), null);
            // Each type is removed only after its publish; a type added while the loop runs may or
            // may not be sent in this pass.
            iterator.remove();
        }
    }

    private void publish(EventType type, String data) {
        ServerChannel channel = bayeuxServer.getChannel("/notifications");
        // With no channel the event is dropped, and no error is raised.
        if (channel != null) {
            String clientId = BayeuxClientIdHolder.getBayeuxClientId();
            // A bound client id makes that client's session the publisher; otherwise the server's
            // own local session is used.
            Session from = (clientId != null) ? bayeuxServer.getSession(clientId) : fromPms;
            channel.publish(from, JsonUtils.toJson(new EventMessage(type, data, clientId)));
        }
    }
}
