/*
 * Writes domains to an object stream one at a time instead of keeping them, through overrides of
 * the inherited builder hooks that act on the inherited currentDomain. Status-info rows have their
 * numeric oid id translated through the supplied map into an oid string before being set on the
 * current domain. Once all rows are processed, finish must be called to flush the pending domain,
 * write a null end marker and finish the stream.
 */
package com.telteno.fspms.domain;

import com.telteno.common.io.FObjectOutputStream;
import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class NewHostsSerializer extends DomainBuilder {

    private final FObjectOutputStream out;
    private final Map<Integer, String> idToOidMap;

    /**
     * Opening the object stream can throw IOException, rethrown unchecked so the constructor
     * declares nothing.
     */
    protected NewHostsSerializer(final Map<Integer, String> idToOidMap, OutputStream out) {
        this.idToOidMap = idToOidMap;
        try {
            this.out = new FObjectOutputStream(out);
        } catch (IOException e) {
            throw new CheckedExceptionWrapper(e);
        }
    }

    @Override
    protected void processStatusInfo(final ResultSet resultSet) throws SQLException {
        // Read with getObject so that SQL NULL gives null and the row is skipped; getInt would
        // return 0.
        final Integer oidId = (Integer) resultSet.getObject("oid_id");
        final String value = resultSet.getString("value");
        if (oidId != null) {
            // An id missing from the map gives a null oid, which is still passed on.
            final String oid = idToOidMap.get(oidId);  // domain status oid type
            currentDomain.setStatusInfo(oid, value);
        }
    }

    @Override
    protected void addCurrentDomain() {
        try {
            out.writeUnshared(currentDomain);
        } catch (IOException e) {
            throw new CheckedExceptionWrapper(e);
        }
    }

    void finish() {
        try {
            // The last domain is still pending when rows run out; the null check keeps an empty
            // result from writing a null before the end marker.
            if (currentDomain != null) {
                addCurrentDomain();
            }
            // The trailing null tells a reader where the sequence of domains ends.
            out.writeUnshared(null);
            out.finish();
        } catch (IOException e) {
            throw new CheckedExceptionWrapper(e);
        }
    }
}
