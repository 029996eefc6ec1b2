/*
 * Holds a map from domain id to string status pairs, filled lazily. getHostsStatuses hands this
 * stream to the loader callback and then closes it, while fillFrom parses whatever serialized
 * status data it is given into the map.
 */
package com.telteno.fspms.api.status;

import com.telteno.common.io.FillableOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class HostsStatusReader extends FillableOutputStream {

    private final Consumer<OutputStream> statusLoader;
    private Map<Long, Map<String, String>> hostsStatuses;

    public HostsStatusReader(Consumer<OutputStream> statusLoader) {
        this.statusLoader = statusLoader;
    }

    @Override
    public void fillFrom(InputStream in) throws IOException {
        super.fillFrom(in);
        // The map is created only once, so several fills merge into it, and a later entry for the
        // same domain id replaces the earlier one.
        if (hostsStatuses == null) {
            hostsStatuses = new HashMap<>();
        }
        // Expected stream layout per domain: a long domain id, an int count, then that many key
        // and value String objects. A domain id of -1 ends the loop.
        try (ObjectInputStream oin = new ObjectInputStream(in)) {
            for (;;) {
                long domainId = oin.readLong();
                if (domainId == -1) {
                    break;
                }
                int statusItemCount = oin.readInt();
                Map<String, String> statusInfo = new HashMap<>();
                for (int i = statusItemCount; --i >= 0;) {
                    statusInfo.put((String) oin.readObject(), (String) oin.readObject());
                }
                hostsStatuses.put(domainId, statusInfo);
            }
        } catch (ClassNotFoundException cause) {
            throw new RuntimeException(cause);
        }
    }

    public Map<Long, Map<String, String>> getHostsStatuses() {
        loadIfNeeded();
        return hostsStatuses;
    }

    private void loadIfNeeded() {
        // The load runs only while the map is still null, so if the loader never causes a fill,
        // the next call runs the loader again.
        if (hostsStatuses == null) {
            statusLoader.accept(this);
            close();
        }
    }
}
