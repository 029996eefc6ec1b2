package com.telteno.fspms.oneclient.web.host;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Component;

/**
 * Keeps queues in memory, keyed by PNS id, plus aliases that point to PNS ids. Nothing is ever
 * removed.
 */
@Component
public class PnsRegistrar {
    private final ConcurrentMap<String, PnsQueue> queues = new ConcurrentHashMap<>();
    private final ConcurrentMap<Object, String> aliases = new ConcurrentHashMap<>();

    /**
     * @return new PNS ID
     */
    public String register() {
        final String pnsId = UUID.randomUUID().toString();
        queues.put(pnsId, new PnsQueue());
        return pnsId;
    }

    /**
     * @return PnsQueue by its PNS ID
     */
    public Optional<PnsQueue> getQueueByPnsId(final String pnsId) {
        return Optional.ofNullable(queues.get(pnsId));
    }

    /**
     * Binds alias to existing PNS ID.
     * It is used for cases when you have some other identity which you need to map to PNS.
     *
     * @throws IllegalStateException if PNS ID does not exist
     */
    public void bindAliasToPnsId(final Object alias, final String pnsId) {
        // An alias can point only to a PNS id that is registered. Binding an existing alias again
        // replaces its target.
        if (!queues.containsKey(pnsId)) {
            throw new IllegalStateException();
        }
        aliases.put(alias, pnsId);
    }

    /**
     * @return PnsQueue by its alias
     */
    public Optional<PnsQueue> getQueueByAlias(final Object alias) {
        // An alias whose id has no queue gives an empty result.
        return Optional.ofNullable(aliases.get(alias)).map(queues::get);
    }
}
