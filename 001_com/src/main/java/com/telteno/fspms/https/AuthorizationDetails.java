/*
 * Functional supplier of a string-to-string map of authorization details.
 */
package com.telteno.fspms.https;

import java.util.Map;
import java.util.function.Supplier;

@FunctionalInterface
public interface AuthorizationDetails extends Supplier<Map<String, String>> {
}
