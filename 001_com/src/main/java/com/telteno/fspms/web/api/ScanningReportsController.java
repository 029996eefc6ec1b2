/*
 * Serves the raw body of a scanning report for GET /api/v1/scanning-reports/{reportId}/body by
 * fetching it from HostMessageService. A NotFoundException thrown by this controller's handlers
 * becomes an empty 404.
 */
package com.telteno.fspms.web.api;

import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.api.hostmessage.HostMessageService;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/api/v1/scanning-reports")
public class ScanningReportsController {
  private final HostMessageService hostMessageService;

  public ScanningReportsController(HostMessageService hostMessageService) {
    this.hostMessageService = hostMessageService;
  }

  @ExceptionHandler(NotFoundException.class)
  public ResponseEntity<?> handleNotFoundException() {
    return ResponseEntity.notFound().build();
  }

  /**
   * The \d+ pattern lets only all-digit ids match this mapping, so a path such as /abc/body never
   * reaches getBody; the digits are then bound to a long.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/{reportId:\\d+}/body")
  @ResponseBody
  public byte[] getBody(@PathVariable long reportId) {
    return hostMessageService.getScanningReport(reportId).getBody();
  }
}
