/*
 * Answers the GetVersion command with this build's version as plain text, computed once when the
 * class loads, using FscVersion for this class.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.commons.java.util.version.FscVersion;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class VersionController {
    @GetMapping(path = "/fsms/fsmsh.dll", params = "FSMSCommand=GetVersion", produces = MediaType.TEXT_PLAIN_VALUE)
    public String version() {
        return VERSION;
    }

    private static final String VERSION = FscVersion.versionOf(ClassExtensionsKt.thisClass()).toString();
}
