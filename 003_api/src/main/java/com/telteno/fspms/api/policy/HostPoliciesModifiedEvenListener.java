/*
 * Callback that receives modified policies as a string-to-string map.
 */
package com.telteno.fspms.api.policy;

import java.util.Map;

public interface HostPoliciesModifiedEvenListener {
	void policiesModified(Map<String, String> policies);
}
