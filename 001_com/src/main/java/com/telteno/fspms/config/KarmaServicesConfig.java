package com.telteno.fspms.config;

import com.telteno.common.guts2.download.ConnectedModeCondition;
import com.telteno.fspms.service.karma.CpaRegistrationService;
import com.telteno.fspms.service.karma.KarmaQueryService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The CPA client registration at the doorman and the Karma query service (connected mode only).
 * The beans here are what their constructors take by name; the CCR repository and the doorman
 * credentials come from their own beans.
 */
@Configuration
@Conditional(ConnectedModeCondition.class)
@Import({CpaRegistrationService.class, KarmaQueryService.class})
public class KarmaServicesConfig {

    /**
     * Cloud client: Internet trust store and the configured HTTP proxy.
     */
    @Bean
    public WebClient webClient(WebClientFactory webClientFactory) {
        return webClientFactory.fsCloudClient();
    }

    @Bean
    public String doormanHost(@Value("#{systemProperties['doormanAddress'] ?: ''}") String doormanAddress) {
        return doormanAddress;
    }

    @Bean
    public String bsSubscriptionKey(@Value("${bsSubscriptionKey:}") String subscriptionKey) {
        return subscriptionKey;
    }

    /**
     * Name of the discovered Karma service to query ("karma.&lt;name&gt;").
     */
    @Bean
    public String karmaService(@Value("${karmaService:}") String karmaService) {
        return karmaService;
    }
}
