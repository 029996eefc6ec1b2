/*
 * Serves the root domain's public key as a downloadable "admin.pub" attachment. The whole response
 * is built once in the constructor. It is rebuilt whenever a KeyPairUpdatedEvent names the root
 * domain, so each GET returns the cached entity without calling ManagementKeys.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.keys.KeyPairUpdatedEvent;

import org.springframework.context.ApplicationListener;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PublicKeyController implements ApplicationListener<KeyPairUpdatedEvent> {
    private final ManagementKeys managementKeys;
    private final DomainTree domainTree;
    /**
     * Volatile so a request thread sees the entity that the event listener swaps in. The entity is
     * never changed in place; it is only replaced whole.
     */
    private volatile ResponseEntity<byte[]> responseEntity;

    public PublicKeyController(ManagementKeys managementKeys, DomainTree domainTree) {
        this.managementKeys = managementKeys;
        this.domainTree = domainTree;
        // Loaded at construction so the endpoint has content before the first request or key
        // event.
        loadContent();
    }

    @GetMapping(
            path = "/fsms/fsmsh.dll",
            params = "FSMSCommand=GetPublicKey",
            produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
    )
    public ResponseEntity<byte[]> publicKey() {
        return responseEntity;
    }

    @Override
    public void onApplicationEvent(KeyPairUpdatedEvent event) {
        // Updates for any other domain are ignored, because only the root domain's key is served.
        if (event.getDomainId() == domainTree.getRootDomainId()) {
            loadContent();
        }
    }

    private void loadContent() {
        byte[] body = managementKeys.getPublicKey(domainTree.getRootDomainId());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentDisposition(ContentDisposition.builder("attachment").filename("admin.pub").build());
        // The length comes from the key's byte count, so the header always matches the body.
        headers.setContentLength(body.length);
        responseEntity = new ResponseEntity<>(body, headers, HttpStatus.OK);
    }
}
