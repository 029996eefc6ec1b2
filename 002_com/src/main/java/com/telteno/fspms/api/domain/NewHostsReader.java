/*
 * Streams the hosts that a DomainTree reports as new: the anonymous query declares Host as the
 * element type, and its execute step has the tree write those hosts into the given output stream.
 */
package com.telteno.fspms.api.domain;

import com.telteno.commons.java.spring.remoting.streaming.ObjectListQuery;
import com.telteno.commons.java.spring.remoting.streaming.ObjectListReader;

import java.io.OutputStream;

/**
 * Used to get new hosts
 */
public final class NewHostsReader extends ObjectListReader<Host>
{
    public NewHostsReader(final DomainTree domainTree)
    {
        super(new ObjectListQuery<Host>() {
            @Override
            public Class<Host> getElementType() {
                return Host.class;
            }
            @Override
            public void execute(OutputStream out) {
                domainTree.getNewHosts(out);
            }
        });
    }
}
