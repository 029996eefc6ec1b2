package com.telteno.fspms.service.karma

import org.springframework.core.ParameterizedTypeReference
import org.springframework.core.io.buffer.DataBuffer

/**
 * Element type of the JSON request body publisher: a single data buffer.
 */
internal class CpaRegistrationServiceGetCpaTokenInlinedBodyClosure : ParameterizedTypeReference<DataBuffer>()
