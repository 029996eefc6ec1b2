/*
 * Publishes data-change events on the persistent "/notifications/dataChange" Bayeux channel and
 * merges deferred domain tree changes into at most one event per period. The constructor creates
 * the channel, handshakes a local session used as the default sender and, when notifications are
 * enabled, schedules this object at a fixed rate. sendDomainTreeChangedLater only counts requests,
 * and each scheduled run publishes DOMAIN_TREE_UPDATED only if the count was non-zero. When
 * notifications are disabled, nothing is counted, scheduled or published.
 */
package com.telteno.fspms.notification;

import com.telteno.common.lang.LongUtils;
import com.telteno.fspms.api.notification.FspmsDataChangeEvent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.cometd.bayeux.Session;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ConfigurableServerChannel;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;

public class BayeuxEventSender implements EventSender, Runnable {

    /**
     * DEFAULT_DELAY is passed to the parser as the fallback, and anything below 100 ms is raised
     * to 100; for example "20" yields 100 and "5000" yields 5000.
     */
    private static long parseNotificationDelay(final String refreshNotificationEventsDelayString) {
        long refreshNotificationEventsDelay = LongUtils.parseLongIfValid(
                refreshNotificationEventsDelayString, DEFAULT_DELAY);
        if (refreshNotificationEventsDelay < 100) {
            refreshNotificationEventsDelay = 100;
        }
        return refreshNotificationEventsDelay;
    }

    /**
     * Incremented by caller threads and reset by the scheduled thread, so an atomic is needed to
     * avoid losing requests.
     */
    private final AtomicInteger delayedDomainTreeUpdatedEventCount = new AtomicInteger(0);

    public BayeuxEventSender(final boolean notificationsEnabled, final BayeuxServer bayeuxServer,
                             final String refreshNotificationEventsDelayString,
                             ScheduledExecutorService executor) {
        this(notificationsEnabled, bayeuxServer,
                parseNotificationDelay(refreshNotificationEventsDelayString), executor);
    }

    public BayeuxEventSender(final boolean notificationsEnabled, final BayeuxServer bayeuxServer,
                             final long refreshNotificationEventsDelay, ScheduledExecutorService executor) {
        this.bayeuxServer = bayeuxServer;
        this.notificationsEnabled = notificationsEnabled;

        bayeuxServer.createIfAbsent("/notifications/dataChange",
                new ConfigurableServerChannel.Initializer() {
                    public void configureChannel(ConfigurableServerChannel channel) {
                        channel.setPersistent(true);
                    }
                });

        // create Local session for sending local message
        final LocalSession pmsLocalSession = bayeuxServer.newLocalSession("fspms");
        // The handshake has to happen before getServerSession, whose session is used as the sender
        // when the thread has no Bayeux client ID.
        pmsLocalSession.handshake();
        fromPms = pmsLocalSession.getServerSession();


        //check if notifications are enabled
        if (notificationsEnabled) {
            // The initial delay equals the period, so the first batch check runs one full period
            // after construction.
            executor.scheduleAtFixedRate(this, refreshNotificationEventsDelay, refreshNotificationEventsDelay, TimeUnit.MILLISECONDS);
        }
    }

    private final boolean notificationsEnabled;
    private final BayeuxServer bayeuxServer;
    private final Session fromPms;

    @Override
    public void send(final FspmsDataChangeEvent event) {
        send(event, false);
    }

    @Override
    public void sendDomainTreeChangedLater() {
        if (notificationsEnabled) {
            delayedDomainTreeUpdatedEventCount.incrementAndGet();
        }
    }

    static final long DEFAULT_DELAY = 60000;

    @Override
    public void run() {
        // Passing true makes the scheduled run publish only when deferred requests have been
        // counted since the last check.
        send(FspmsDataChangeEvent.DOMAIN_TREE_UPDATED, true);
    }

    private void send(final FspmsDataChangeEvent event, final boolean checkEventCount) {
        if (notificationsEnabled) {
            // Immediate sends pass false, but the counter is still reset, so a direct
            // DOMAIN_TREE_UPDATED also absorbs pending deferred requests and the next scheduled
            // run stays silent unless new ones arrive.
            if (event == FspmsDataChangeEvent.DOMAIN_TREE_UPDATED && !domainTreeEventShouldBeSent(checkEventCount)) {
                return;
            }
            final ServerChannel channel = bayeuxServer.getChannel("/notifications/dataChange");
            if (channel != null) {
                final String clientId = BayeuxClientIdHolder.getBayeuxClientId();
                // The publishing session is the one belonging to the current thread's Bayeux
                // client ID when that is set, otherwise the local server session.
                final Session from = clientId != null ? bayeuxServer.getSession(clientId) : fromPms;
                channel.publish(from, event.name(), event.name());
            }
        }
    }

    private boolean domainTreeEventShouldBeSent(final boolean checkEventCount) {
        // getAndSet reads and clears in one atomic step, so an increment made between a read and a
        // reset cannot be lost.
        int domainTreeUpdatedEventCount = delayedDomainTreeUpdatedEventCount.getAndSet(0);
        return (!checkEventCount || domainTreeUpdatedEventCount > 0);
    }

}
