/*
 * Gathers the controllers the proxy serves over the host interface: version, Backweb and SWUP
 * updates, SWUP SDK files and trusted certificate bodies. It also brings in the host-interface
 * exception handler and Guts2Server. The class has no body, so importing it only registers these
 * beans together.
 */
package com.telteno.fspms.proxy.controllers.base;

import com.telteno.fspms.guts2.Guts2Server;
import com.telteno.fspms.hostinterface.BackwebUpdateController;
import com.telteno.fspms.hostinterface.HostInterfaceExceptionHandler;
import com.telteno.fspms.hostinterface.SwupUpdateController;
import com.telteno.fspms.hostinterface.TrustedCertificateBodiesController;
import com.telteno.fspms.hostinterface.VersionController;
import com.telteno.fspms.oneclient.web.host.SwupSdkFilesController;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        VersionController.class,
        BackwebUpdateController.class,
        SwupUpdateController.class,
        SwupSdkFilesController.class,
        TrustedCertificateBodiesController.class,
        HostInterfaceExceptionHandler.class,
        Guts2Server.class
})
public class ProxyControllers {
}
