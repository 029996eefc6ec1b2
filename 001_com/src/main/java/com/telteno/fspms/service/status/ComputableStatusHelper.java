/*
 * Adds values derived from a host's reported status to the same map, which must therefore be
 * mutable. When the product version and product id are both present, it writes the short product
 * version to every version key of the resolved product edition, the build number to its build key,
 * and the version again to the keys of activated components. It then copies one browsing
 * protection state from three source keys into an aggregate key. The version step runs first, and
 * the aggregation reads only its own three source keys.
 */
package com.telteno.fspms.service.status;

import com.telteno.common.lang.EntityKt;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.mib.ComponentOid;
import com.telteno.fspms.api.upgrades.ShortFscVersion;
import com.telteno.fspms.oneclient.service.dis.ProductEditionWithComponents;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

public class ComputableStatusHelper {

    /*
    mapping <activated-property, product-version-property>
    */
    public static final Map<String, String> ACTIVATED_TO_PRODUCT_VERSION =
            Map.of("windows.offload_scanning_agent.enabled", "1.3.6.1.4.1.2213.74.2.1",
                    "windows.firewall.activated", ComponentOid.FSFW_VERSION.getFullCode(),
                    "windows.browsing_protection.activated", ComponentOid.FSBP_VERSION.getFullCode(),
                    "windows.microsoft.exchange.general.activated",
                    "windows.microsoft.exchange.general.version",
                    "windows.microsoft.sharepoint.general.activated",
                    "windows.microsoft.sharepoint.general.version");

    static void addComputableStatuses(Map<String, String> oidToValueMap) {

        setProductComponentVersions(oidToValueMap);

        setBrowsingProtectionEnabled(oidToValueMap);
    }

    /*
    some components are distributed along with a product and have the same
    lifecycle, some of them has a configurable state
    */
    private static void setProductComponentVersions(Map<String, String> oidToValueMap) {
        String productVersion = oidToValueMap.get("status.windows.products.compsec");
        int productId = IntegerUtils.parseIntIfValid(oidToValueMap.get("windows.secl.subscriptions.product_id"), -1);

        // A missing or non-integer product id has become -1 above; like a missing version, it
        // skips the whole version step and leaves the map unchanged.
        if (productVersion == null || productId == -1) {
            return;
        }

        /*
         current status includes full build number, but pms is always looking at the 3 first
         segments
        */
        FscVersion fscVersion = FscVersion.parseFscVersion(productVersion);
        String formattedProductVersion = new ShortFscVersion(fscVersion).toString();

        ProductEditionWithComponents product =
                EntityKt.resolveEnum(productId, ProductEditionWithComponents.class);

        // Every version key of the edition gets the same three-segment version, while the build
        // key gets only the build number from the full version.
        product.getVersionOids()
                .forEach(versionOid -> oidToValueMap.put(versionOid, formattedProductVersion));
        // build number from the main product
        oidToValueMap.put(product.getProductBuildOid(), fscVersion.getBuildNumberString());

        /*
         set version on the configurable state products
        */
        setConfigurableVersions(oidToValueMap, formattedProductVersion);
    }

    /*
     if any of the statuses shows that browsing protection is enabled,
     then set the aggregated browsing protection status
    */
    private static void setBrowsingProtectionEnabled(Map<String, String> oidToValueMap) {

        // The reduce keeps an entry whose value is "1" whenever one is present, and otherwise the
        // first entry it met; for values 0, 1, 0 the aggregate becomes 1, and for 0, 0 it becomes
        // 0. If none of the three keys is in the map, nothing is written. When no value is "1",
        // the map's iteration order decides which value is copied.
        oidToValueMap.entrySet()
                .stream()
                .filter(entry -> Arrays.asList("1.3.6.1.4.1.2213.61.2.16",
                        "1.3.6.1.4.1.2213.61.2.30.10",
                        "1.3.6.1.4.1.2213.61.2.40.10")
                        .contains(entry.getKey()))
                .reduce((entry1, entry2) -> Stream.of(entry1, entry2)
                        .filter(entry -> entry.getValue().equals("1"))
                        .findAny()
                        .orElse(entry1))
                .ifPresent(entry -> oidToValueMap.put("1.3.6.1.4.1.2213.61.2.15", entry.getValue()));
    }

    private static void setConfigurableVersions(Map<String, String> oidToValueMap,
                                                String version) {
        // A component counts as activated only when its value parses as true, ignoring case,
        // through Boolean.parseBoolean. A missing key or a value such as "1" leaves its version
        // key unset, while "TRUE" sets it to the short version.
        ACTIVATED_TO_PRODUCT_VERSION.entrySet()
                .stream()
                .filter(entry -> Boolean.parseBoolean(oidToValueMap.get(entry.getKey())))
                .forEach(entry -> oidToValueMap.put(entry.getValue(), version));
    }

}
