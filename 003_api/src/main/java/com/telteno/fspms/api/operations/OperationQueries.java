/*
 * Adapts the stream-writing methods of OperationService into ListQuery objects. Each factory
 * captures its arguments and returns a query that reports its element type. When the query is
 * executed, it has the service write the results to the given OutputStream.
 */
package com.telteno.fspms.api.operations;

import com.telteno.commons.java.spring.remoting.streaming.ListQuery;

import java.io.OutputStream;

public abstract class OperationQueries {

	/**
	 * The varargs domainIds array is captured by reference, so the query sees any change the
	 * caller makes to that array before execute runs.
	 */
	public static ListQuery<Operation> getOperationsQuery(final OperationService operationService, final long... domainIds) {
		return new ListQuery<Operation>() {

			@Override
			public Class<Operation> getElementType() {
				return Operation.class;
			}

			@Override
			public void execute(OutputStream out) {
				// The query writes nothing itself. All output is delegated to the service call.
				operationService.getOperations(out, domainIds);
			}
		};
	}

	public static ListQuery<HostOperationStatus> getHostOperationsStatusQuery(final OperationService operationService, final String typeOid, final long domainId) {
		return new ListQuery<HostOperationStatus>() {

			@Override
			public Class<HostOperationStatus> getElementType() {
				return HostOperationStatus.class;
			}

			@Override
			public void execute(OutputStream out) {
				operationService.getHostOperationsStatus(out, typeOid, domainId);
			}
		};
	}
}
