/*
 * Handles an uploaded scanning report. For the duration of the work it replaces the caller's
 * authentication with an internal-user token. It then resolves the domain id from the request
 * identities, parses the stream, records the connection time and saves the report. It returns a
 * name built from the saved report id. The previous authentication is restored in finally on every
 * path, and report format errors are turned into a bad request.
 */
package com.telteno.fspms.hostmessage;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.api.users.Users;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.HostConnectionInfoRepository;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.hostinterface.ScanningReportFileParser;
import com.telteno.fspms.hostinterface.ScanningReportHtmlCleaner;
import com.telteno.fspms.hostmodule.AbstractHostPackageUploadHandler;
import com.telteno.fspms.hostmodule.BadRequestException;
import com.telteno.fspms.hostmodule.HostPackageRequest;
import com.telteno.fspms.hostmodule.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;

public class ScanningReportUploadHandler extends AbstractHostPackageUploadHandler {
   private final TimeSource      timeSource;
   private final HostConnectionInfoRepository hostConnectionInfoRepository;
   private final ScanningReportDao reportDao;
   /**
    * A single cleaner instance is handed to every parser this handler creates.
    */
   private final ScanningReportHtmlCleaner htmlCleaner = new ScanningReportHtmlCleaner();

   @Inject
   public ScanningReportUploadHandler(
      DbOperations operations,
      TimeSource timeSource,
      HostConnectionInfoRepository hostConnectionInfoRepository,
      ScanningReportDao reportDao
   ) {
      super(operations, "a report");
      AssertUtils.checkParamIsNotNull(timeSource);
      AssertUtils.checkParamIsNotNull(hostConnectionInfoRepository);
      AssertUtils.checkParamIsNotNull(reportDao);

      this.timeSource = timeSource;
      this.hostConnectionInfoRepository = hostConnectionInfoRepository;
      this.reportDao  = reportDao;
   }


   @Override
   protected String  uploadPackageInTransaction(
         List<String> requestIdentities,
         InputStream is,
         TransactionStatus status
   )
         throws NotFoundException, BadRequestException, IOException
   {
      // Kept so that finally can put it back; otherwise the thread would keep running as the
      // internal user after this call.
      Authentication oldAuthentication = SecurityContextHolder.getContext().getAuthentication();

      try {
         // Subsequent lookups and saves run with the internal user role in place of the caller's
         // identity.
         SecurityContextHolder
            .getContext()
            .setAuthentication(
               new UsernamePasswordAuthenticationToken(
                  "fspms",
                  "",
                  Users.INTERNAL_USER_ROLE));

         // Now convert -> Parse -> Persist
         Long domainId = findExistingDomainIdByIdentities
               (new HostPackageRequest(requestIdentities, true));

         // A new parser is created for each upload.
         ScanningReportFileParser parser = new ScanningReportFileParser(htmlCleaner);
         ScanningReport           report = parser.parse(is);   // Convert

         // The connection time is taken from the injected time source and recorded before the
         // report is saved.
         hostConnectionInfoRepository.updateLastConnectionTimes(new LastConnectionTimeUpdate(domainId, timeSource.getTime()));
         long   reportId = reportDao.saveReport(domainId, report);  // Parsed -> Persist

         // For example, report id 42 gives "42.htm".
         return Long.toString(reportId) + ".htm";
      } catch (FileFormatException e) {
         // Only format errors become a bad request; IOException and the lookup exceptions
         // propagate unchanged.
         throw new BadRequestException(e, "report");
      } finally {
         SecurityContextHolder.getContext().setAuthentication(oldAuthentication);
      }
   }
}
