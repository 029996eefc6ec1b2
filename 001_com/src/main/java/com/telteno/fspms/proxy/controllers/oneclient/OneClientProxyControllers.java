/*
 * Registers the OneClient controller exception handler for the proxy by importing it; the class
 * has no body.
 */
package com.telteno.fspms.proxy.controllers.oneclient;

import com.telteno.fspms.oneclient.web.host.OneClientControllerExceptionHandler;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(OneClientControllerExceptionHandler.class)
public class OneClientProxyControllers {
}
