/*
 * Wraps a HostSelector so that every host id it produces is forwarded to the real target and then
 * reported to a subclass hook. addHostsTo stores the target and passes this object to the wrapped
 * selector, which calls back addHost.
 */
package com.telteno.fspms.api.domain;

import java.util.Objects;

public abstract class HostSelectionInterceptor implements HostSelector, HostSelection {

    private final HostSelector selector;
    /**
     * Set by addHostsTo; addHost before that call would dereference null.
     */
    private HostSelection selection;

    public HostSelectionInterceptor(final HostSelector selector) {
        Objects.requireNonNull(selector);
        this.selector = selector;
    }

    @Override
    public final void addHostsTo(final HostSelection selection) {
        this.selection = selection;
        selector.addHostsTo(this);
    }

    @Override
    public final void addHost(final Long hostId) {
        // The id is forwarded to the target first, so hostWasAdded runs only after the target has
        // accepted it.
        selection.addHost(hostId);
        hostWasAdded(hostId);
    }

    protected abstract void hostWasAdded(Long hostId);

}
