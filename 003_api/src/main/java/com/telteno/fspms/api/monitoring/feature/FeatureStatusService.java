/*
 * Service contract for recording feature events, optionally with string key/value data, and for
 * reading a feature's status and the list of forwarding-configuration statuses.
 */
package com.telteno.fspms.api.monitoring.feature;

import com.telteno.common.monitoring.Monitored;

import java.util.List;
import java.util.Map;

@Monitored
public interface FeatureStatusService {

	void saveEvent(FeatureType feature, FeatureEventType featureEventType);

	void saveEvent(FeatureType feature, FeatureEventType featureEventType, Map<String, String> data);

	FeatureStatus getFeatureStatus(FeatureType feature);

	List<ForwardingConfigStatus> getForwardingConfigStatuses();
}
