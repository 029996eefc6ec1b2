/*
 * Reports which Feature constants are enabled, each one switched on by a JVM system property named
 * by its id.
 */
package com.telteno.fspms.service.feature;

import com.telteno.fspms.api.feature.Feature;
import com.telteno.fspms.api.feature.FeatureService;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service("featureService")
public class FeatureServiceImpl implements FeatureService {

    @Override
    public Set<Feature> getEnabledFeatures() {
        EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
        Arrays.stream(Feature.values())
                .forEach(feature -> {
                    // A missing property, or any value other than "true" (ignoring case), leaves
                    // the feature off.
                    if (Boolean.getBoolean(feature.getId())) {
                        features.add(feature);
                    }
                });
        return features;
    }

}
