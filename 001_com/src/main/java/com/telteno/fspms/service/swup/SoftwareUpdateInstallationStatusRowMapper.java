/*
 * Turns one result row into a SoftwareUpdateStatus. Columns are read with getObject so SQL NULL
 * stays null instead of becoming zero.
 */
package com.telteno.fspms.service.swup;

import com.telteno.common.lang.EntityKt;
import com.telteno.fspms.api.operations.OperationStatus;
import com.telteno.fspms.api.su.SoftwareUpdateStatus;
import com.telteno.psp.service.su.InstallationResult;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

final class SoftwareUpdateInstallationStatusRowMapper implements RowMapper<SoftwareUpdateStatus> {
  @Override
  public SoftwareUpdateStatus mapRow(ResultSet resultSet, int rowNum) throws SQLException {
    // Each cast requires the driver to return exactly Integer or Long for that column, or a
    // ClassCastException is thrown.
    Integer operationStatusId = (Integer) resultSet.getObject("status");
    Long operationStartTime = (Long) resultSet.getObject("start_time");
    Long installationTimeInSeconds = (Long) resultSet.getObject("installation_time");
    Integer installationResultId = (Integer) resultSet.getObject("installation_result");
    String installationResultExt = resultSet.getString("installation_result_ext");

    InstallationResult installationResult = null;
    Long installationTime = null;
    // Result and time are set only as a pair. For example, installation_time 120 with a NULL
    // installation_result leaves both null.
    if (installationTimeInSeconds != null && installationResultId != null) {
      installationResult = EntityKt.resolveEnum(installationResultId, InstallationResult.class);
      installationTime = installationTimeInSeconds;
    }

    OperationStatus operationStatus =
        operationStatusId != null ? OperationStatus.resolveOperationStatusById(operationStatusId) : null;

    return new SoftwareUpdateStatus(operationStatus, operationStartTime, installationResult, installationTime,
        installationResultExt);
  }
}
