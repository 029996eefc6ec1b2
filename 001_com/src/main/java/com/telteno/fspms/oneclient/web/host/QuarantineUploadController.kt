/*
 * Accepts a PUT of a quarantined object's archive as a streamed request body and stores it for the
 * host that sent it. The host is resolved from the request headers first, and the body publisher
 * then goes unbuffered to the local quarantine service with that host and the object id. The
 * result is moved back onto the request's event loop, and the response carries no body.
 */
package com.telteno.fspms.oneclient.web.host

import com.telteno.fspms.oneclient.service.CcrAuthenticationService
import com.telteno.fspms.service.quarantine.LocalQuarantineServiceImpl
import com.telteno.fspms.utils.reactive.CurrentEventLoop
import com.telteno.fspms.utils.reactive.MaxRequestBodySize
import org.reactivestreams.Publisher
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.HttpHeaders
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Mono

@RestController
class QuarantineUploadController(
        val ccrAuthenticationService: CcrAuthenticationService,
        val localQuarantineService: LocalQuarantineServiceImpl,
        val currentEventLoop: CurrentEventLoop
) : OneClientControllerExceptionHandler() {

    @PutMapping(path = ["/upload/quarantine/objects/{objectId}"])
    @MaxRequestBodySize("\${maxUploadedPackageSize:104857600}")
    fun postQuarantinedObject(
            @RequestBody content: Publisher<DataBuffer>,
            @PathVariable objectId: Int,
            @RequestHeader httpHeaders: HttpHeaders
    ): Mono<Void> {

        // The scheduler is read here, on the thread handling the request, before the reactive
        // chain runs and may switch threads.
        val requestEventLoop = currentEventLoop.scheduler

        // If findImportedHost completes empty, flatMap never runs, so nothing is stored and then()
        // completes without an error.
        return ccrAuthenticationService.findImportedHost(httpHeaders)
                .flatMap { host ->
                    localQuarantineService.putObjectArchive(host, objectId, content)
                }.publishOn(requestEventLoop).then()
    }
}
