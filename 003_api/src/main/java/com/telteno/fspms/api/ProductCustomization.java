/*
 * Picks DT when a resource named "dt" is found relative to the class returned by thisClass(), and
 * FSC otherwise. Only DT adds a suffix to resource keys.
 */
package com.telteno.fspms.api;

import com.telteno.common.lang.ClassExtensionsKt;

public enum ProductCustomization {

    DT {
        @Override
        public String resourceKeySuffix() {
            return ".dt";
        }
    },

    FSC;

    public static ProductCustomization getCurrentProductCustomization() {
        return ClassExtensionsKt.thisClass().getResource("dt") != null ? DT : FSC;
    }

    public static boolean isDtVersion() {
        return getCurrentProductCustomization() == DT;
    }

    public String resourceKeySuffix() {
        return "";
    }
}
