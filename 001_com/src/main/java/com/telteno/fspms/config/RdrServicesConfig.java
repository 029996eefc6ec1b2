package com.telteno.fspms.config;

import com.telteno.common.guts2.download.ConnectedModeCondition;
import com.telteno.fspms.service.rdr.OneIdCredentials;
import com.telteno.fspms.service.rdr.RdrCustomerToken;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the RDR incident API and of the OneID service that authorizes it (used by
 * RdrIncidentQueryService, which exists in connected mode only). The bean names are the names of
 * the service's constructor parameters.
 */
@Configuration
@Conditional(ConnectedModeCondition.class)
public class RdrServicesConfig {

    @Bean
    public String rdrIncidentApiServiceHost(@Value("${rdrIncidentApiServiceHost:}") String host) {
        return host;
    }

    @Bean
    public String oneIdAuthServiceHost(@Value("${oneIdAuthServiceHost:}") String host) {
        return host;
    }

    @Bean
    public RdrCustomerToken rdrCustomerToken(@Value("${rdrCustomerId:}") String customerId,
                                             @Value("${rdrApiKey:}") String apiKey) {
        return new RdrCustomerToken(customerId, apiKey);
    }

    @Bean
    public OneIdCredentials oneIdCredentials(@Value("${oneIdClientId:}") String clientId,
                                             @Value("${oneIdClientSecret:}") String clientSecret,
                                             @Value("${oneIdGrantType:client_credentials}") String grantType,
                                             @Value("${oneIdScope:}") String scope) {
        return new OneIdCredentials(clientId, clientSecret, grantType, scope);
    }
}
