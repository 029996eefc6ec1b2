/*
 * Contract for one registration attempt with statistics; connection errors surface as
 * RestClientException.
 */
package com.telteno.fspms.registration;

import com.telteno.commons.java.upstream.Statistics;

import org.springframework.web.client.RestClientException;

public interface Registrar {

    void tryRegister(Statistics statistics) throws RestClientException;

}
