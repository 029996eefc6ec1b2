/*
 * Immutable status of one software update, combining an operation (status plus start time), the
 * last installation (result plus date) and optional extended text. The getters report whichever is
 * newer: the operation counts as in progress when it has a start time and either no installation
 * date or an earlier one. getResourceKey and getTime follow that choice, and both return null when
 * neither time is set.
 */
package com.telteno.fspms.api.su;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.fspms.api.operations.OperationStatus;
import com.telteno.psp.service.su.InstallationResult;

import java.io.Serializable;
import java.util.Objects;

public final class SoftwareUpdateStatus implements Serializable {
    private static final long serialVersionUID = -3164544733857055824L;

    private final OperationStatus operationStatus;
    private final Long operationStartTime;
    private final InstallationResult installationResult;
    private final Long installationDate;
    private final String extendedInstallationResult;

    public SoftwareUpdateStatus(OperationStatus operationStatus, Long operationStartTime,
                         InstallationResult installationResult, Long installationDate) {
        this(operationStatus, operationStartTime, installationResult, installationDate, null);
    }

    public SoftwareUpdateStatus(OperationStatus operationStatus, Long operationStartTime,
                         InstallationResult installationResult, Long installationDate,
                         String extendedInstallationResult) {
        // A status needs its time and a result needs its date, though a time alone is accepted.
        // For example, a non-null operationStatus with a null start time fails the check.
        AssertUtils.checkParam(operationStatus == null || operationStartTime != null);
        AssertUtils.checkParam(installationResult == null || installationDate != null);

        this.operationStatus = operationStatus;
        this.operationStartTime = operationStartTime;
        this.installationResult = installationResult;
        this.installationDate = installationDate;
        this.extendedInstallationResult = extendedInstallationResult;
    }

    public String getResourceKey() {
        if (operationStartTime == null && installationDate == null) {
            return null;
        } else if (isOperationInProgress()) {
            return "operationStatus." + operationStatus.getResourceKey();
        } else {
            return "installationResult." + installationResult.getResourceKey();
        }
    }

    public Long getTime() {
        if (operationStartTime == null && installationDate == null) {
            return null;
        } else if (isOperationInProgress()) {
            return operationStartTime;
        } else {
            return installationDate;
        }
    }

    public InstallationResult getInstallationResult() {
        return installationResult;
    }

    /**
     * EXCLUDED counts only while no newer operation overrides it. For example, start 300 after an
     * EXCLUDED installation at 200 gives false.
     */
    public boolean isExcludedUpdate() {
        return installationResult == InstallationResult.EXCLUDED
                && !isOperationInProgress();
    }

    private boolean isOperationInProgress() {
        // A null installationDate means any started operation is current. Otherwise, the start
        // must be strictly later than the installation date.
        return operationStartTime != null
                && (installationDate == null || operationStartTime > installationDate);
    }

    public String getExtendedInstallationResult() {
        return extendedInstallationResult;
    }

    /**
     * Equality covers all five fields, with the two enums compared by identity and the nullable
     * values compared with Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SoftwareUpdateStatus that = (SoftwareUpdateStatus) o;
        return operationStatus == that.operationStatus
                && Objects.equals(operationStartTime, that.operationStartTime)
                && installationResult == that.installationResult
                && Objects.equals(installationDate, that.installationDate)
                && Objects.equals(extendedInstallationResult, that.extendedInstallationResult);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operationStatus, operationStartTime, installationResult, installationDate,
                extendedInstallationResult);
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

    /**
     * Copies every field except the result, so the constructor check still applies: a non-null
     * result with a null installationDate is rejected.
     */
    public SoftwareUpdateStatus withInstallationResult(InstallationResult installationResult) {
        return new SoftwareUpdateStatus(operationStatus, operationStartTime, installationResult, installationDate,
                extendedInstallationResult);
    }
};
