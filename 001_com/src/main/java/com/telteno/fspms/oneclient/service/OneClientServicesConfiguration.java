package com.telteno.fspms.oneclient.service;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the OneClient services.
 */
@Configuration
@ComponentScan
public class OneClientServicesConfiguration {

}
