/*
 * Serializable result that pairs an operation's descriptive info with a map from host id to that
 * host's status for the operation. The map's key presence and value give three answers: no key, a
 * key mapped to null, or a key mapped to a stored status.
 */
package com.telteno.fspms.api.installation;

import java.io.Serializable;
import java.util.Map;

public final class OperationStatus implements Serializable
{

    private static final long serialVersionUID = 4097698134571956638L;

    private final OperationStatusInfo operationStatusInfo;
    /**
     * Kept as the reference passed in, with no copy, so later changes the caller makes to the map
     * show through this object.
     */
    private final Map<Long, HostOperationStatus> hostIdToStatusMap;

    public OperationStatus(
            OperationStatusInfo operationStatusInfo,
            Map<Long, HostOperationStatus> hostIdToStatusMap)
    {
        this.operationStatusInfo = operationStatusInfo;
        this.hostIdToStatusMap = hostIdToStatusMap;
    }

    public OperationStatusInfo getOperationStatusInfo()
    {
        return operationStatusInfo;
    }

    /**
     *
     * @param hostId
     * @return Status or {@link HostOperationStatus#SUCCESSFUL} if operation not initiated upon host or null if host not
     * found
     */
    public HostOperationStatus getHostOperationStatus(Long hostId)
    {
        // containsKey is needed because a null value is a meaningful entry here; a bare get would
        // return null both for a missing host and for a host mapped to null.
        if (!hostIdToStatusMap.containsKey(hostId))
        {
            return null;
        }
        else
        {
            HostOperationStatus status = hostIdToStatusMap.get(hostId);
            if (status == null)
            {
                status = HostOperationStatus.SUCCESSFUL;
            }
            return status;
        }
    }
}
