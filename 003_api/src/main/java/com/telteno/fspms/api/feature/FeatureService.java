/*
 * Reports which Feature constants are currently enabled.
 */
package com.telteno.fspms.api.feature;

import com.telteno.common.monitoring.Monitored;

import java.util.Set;

@Monitored
public interface FeatureService {

    Set<Feature> getEnabledFeatures();

}
