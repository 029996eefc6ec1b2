package com.telteno.fspms.oneclient.web.host;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * HTTP API for ONE clients.
 */
@Configuration
@ComponentScan
public class OneClientHostInterfaceConfiguration {
}
