/*
 * Exposes an internal GET endpoint that asks ServerHealthMonitor for an immediate health check and
 * replies 204 No Content.
 */
package com.telteno.fspms.web;

import com.telteno.fspms.alert.server.ServerHealthMonitor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class CheckServerHealthController {

    private ServerHealthMonitor healthMonitor;

    public CheckServerHealthController(ServerHealthMonitor healthMonitor) {
        this.healthMonitor = healthMonitor;
    }

    @RequestMapping(value = "/api/internal/v1/checkServerHealth.action", method = RequestMethod.GET)
    @ResponseStatus(code = HttpStatus.NO_CONTENT)
    public void checkServerHealth() {
        // The handler returns nothing, so no result of the check reaches the caller, only the
        // status.
        healthMonitor.checkHealthImmediately();
    }
}
