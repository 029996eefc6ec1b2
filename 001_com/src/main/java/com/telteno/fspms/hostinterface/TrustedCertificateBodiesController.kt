/*
 * Serves the trusted certificate bodies as plain text on the host interface's shared command
 * endpoint. The bytes come straight from the service on every request.
 */
package com.telteno.fspms.hostinterface

import com.telteno.fspms.https.TrustedCertificatesService
import java.nio.charset.StandardCharsets
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class TrustedCertificateBodiesController(private val service: TrustedCertificatesService) {

  /**
   * The path is shared with other commands, so the FSMSCommand query parameter selects this
   * handler.
   */
  @GetMapping(
      path = ["/fsms/fsmsh.dll"], params = ["FSMSCommand=GetTrustedCertificateBodies"],
      produces = [MediaType.TEXT_PLAIN_VALUE]
  )
  fun certificateBodies(): ResponseEntity<ByteArray> {
    val bodies = service.getTrustedCertificateBodies()

    // An empty byte array means nothing is available, and the client gets 409 with an ASCII
    // message instead of an empty 200.
    return if (bodies.isNotEmpty())
      ResponseEntity.status(HttpStatus.OK).body(bodies)
    else
      ResponseEntity.status(HttpStatus.CONFLICT).body("Trusted certificates are not available".toByteArray(StandardCharsets.US_ASCII))
  }
}
