package com.telteno.fspms.service.karma

import org.springframework.core.ParameterizedTypeReference

/**
 * The doorman response is read as JSON text and parsed afterwards.
 */
internal class CpaRegistrationServiceGetServiceTokensInlinedBodyToMonoClosure : ParameterizedTypeReference<String>()
