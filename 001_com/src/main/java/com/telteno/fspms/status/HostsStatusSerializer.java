/*
 * Streams per-host status from a query to an OutputStream as a row handler. Each row supplies
 * domain id, OID id and value; consecutive rows for an accepted domain are gathered into a map and
 * written as the domain id, the entry count and the key/value pairs when the domain changes. Rows
 * must arrive grouped by domain id, or a domain is written as several records, and finish must be
 * called last to write the final host and the -1 end marker.
 */
package com.telteno.fspms.status;

import com.telteno.common.io.FObjectOutputStream;
import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.jdbc.core.RowCallbackHandler;

public class HostsStatusSerializer implements RowCallbackHandler {

	private final Map<Integer, String> idToOidMap;
	private final Predicate<Long> userDomainTreeMatcher;
	private final FObjectOutputStream output;

	private Map<String, String> statusInfo = new HashMap<>();
	/**
	 * -1 means no host has started yet, so the first accepted row writes nothing.
	 */
	private long currentDomainId = -1;


	public HostsStatusSerializer(Map<Integer, String> idToOidMap, Predicate<Long> userDomainTreeMatcher,
			OutputStream outputStream) {
		this.idToOidMap = idToOidMap;
		this.userDomainTreeMatcher = userDomainTreeMatcher;
		try {
			this.output = new FObjectOutputStream(outputStream);
		} catch (IOException e) {
			// CheckedExceptionWrapper is thrown without a throws clause, so it is unchecked.
			throw new CheckedExceptionWrapper(e);
		}
	}

	/**
	 * Collects the status value of the current row, writing out the previous host's status
	 * when the row belongs to another host.
	 */
	@Override
	public void processRow(ResultSet resultSet) throws SQLException {
		long domainId = resultSet.getLong(1);
		// Rejected rows are skipped without flushing, so they leave the grouping of the current
		// host intact.
		if (!userDomainTreeMatcher.test(domainId)) {
			return;
		}
		if (currentDomainId != domainId) {
			if (currentDomainId != -1) {
				writeHostStatus();
			}
			currentDomainId = domainId;
			statusInfo.clear();
		}
		Integer oidId = (Integer) resultSet.getObject(2);
		String oid = idToOidMap.get(oidId);
		String value = resultSet.getString(3);
		// A repeated OID within one host keeps the last value.
		statusInfo.put(oid, value);
	}

	private void writeHostStatus() {
		try {
			output.writeLong(currentDomainId);
			output.writeInt(statusInfo.size());
			for (Map.Entry<String, String> status : statusInfo.entrySet()) {
				output.writeObject(status.getKey());
				output.writeUnshared(status.getValue());
			}
		} catch (IOException e) {
			throw new CheckedExceptionWrapper(e);
		}
	}

	/**
	 * With no accepted rows only the end marker is written.
	 */
	public void finish() {
		try {
			if (currentDomainId != -1) {
				writeHostStatus();
			}
			output.writeLong(-1L); // end of stream
			output.finish();
		} catch (IOException e) {
			throw new CheckedExceptionWrapper(e);
		}
	}

}
