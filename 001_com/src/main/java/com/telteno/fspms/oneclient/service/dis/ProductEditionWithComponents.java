/*
 * Pairs each product edition with the key of its product version and the set of component version
 * OIDs reported for it. The constructor resolves the edition from its numeric id, and getId and
 * getProductName delegate to that edition. getVersionOids joins the product version key with the
 * components. getProductOid looks the product up by version key, and getProductBuildOid derives a
 * build key through the shared Oid utility or by appending ".build". The first six constants share
 * one standard set built in the nested Constants holder, while the rest list their own smaller
 * sets.
 */
package com.telteno.fspms.oneclient.service.dis;

import com.telteno.common.lang.Entity;
import com.telteno.common.lang.EntityKt;
import com.telteno.common.product.ProductEdition;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.mib.ComponentOid;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum ProductEditionWithComponents implements Entity<Integer> {
    /**
     * Passing the ProductEdition's own id lets the constructor resolve that same edition back, so
     * getId returns the id supplied here.
     */
    CLIENT_SECURITY_STANDARD(
            ProductEdition.CLIENT_SECURITY_STANDARD.getId(),
            ComponentOid.FSAVCS_VERSION.getFullCode(),
            Constants.STANDARD_COMPONENT_OIDS),
    CLIENT_SECURITY_PREMIUM(
            ProductEdition.CLIENT_SECURITY_PREMIUM.getId(),
            ComponentOid.FSCSPREMIUM_VERSION.getFullCode(),
            Constants.STANDARD_COMPONENT_OIDS),
    SERVER_SECURITY_STANDARD(
            ProductEdition.SERVER_SECURITY_STANDARD.getId(),
            ComponentOid.FSERVESEC_VERSION.getFullCode(),
            Constants.STANDARD_COMPONENT_OIDS),
    SERVER_SECURITY_PREMIUM(
            ProductEdition.SERVER_SECURITY_PREMIUM.getId(),
            ComponentOid.FSERVESECPREMIUM_VERSION.getFullCode(),
            Constants.STANDARD_COMPONENT_OIDS),
    EMAIL_SERVER_SECURITY_STANDARD(
            ProductEdition.EMAIL_SERVER_SECURITY_STANDARD.getId(),
            ComponentOid.FSESS_VERSION.getFullCode(),
            Constants.STANDARD_COMPONENT_OIDS),
    EMAIL_SERVER_SECURITY_PREMIUM(
            ProductEdition.EMAIL_SERVER_SECURITY_PREMIUM.getId(),
            ComponentOid.FSESSPREMIUM_VERSION.getFullCode(),
            Constants.STANDARD_COMPONENT_OIDS),
    /**
     * The version key here is a dotted name, not a numeric OID. If isValidMibOid rejects it, the
     * build key becomes "status.linux.products.linuxsecurity64.build".
     */
    CLIENT_SECURITY_FOR_LINUX(
            ProductEdition.CLIENT_SECURITY_FOR_LINUX.getId(),
            "status.linux.products.linuxsecurity64",
            FCollections.asSet(
                    ComponentOid.FSMA_VERSION.getFullCode(),
                    ComponentOid.FSAV_VERSION.getFullCode())),
    /**
     * Shares its version key with CLIENT_SECURITY_FOR_LINUX, so getProductOid and
     * getProductBuildOid cannot tell the two apart, while getId still can.
     */
    SERVER_SECURITY_FOR_LINUX(
            ProductEdition.SERVER_SECURITY_FOR_LINUX.getId(),
            "status.linux.products.linuxsecurity64",
            FCollections.asSet(
                    ComponentOid.FSMA_VERSION.getFullCode(),
                    ComponentOid.FSAV_VERSION.getFullCode())),
    /**
     * Adds a third component to the two-entry set used by the non-numeric-key editions.
     */
    CLIENT_SECURITY_FOR_MAC(
            ProductEdition.CLIENT_SECURITY_FOR_MAC.getId(),
            ComponentOid.FSCSMAC_VERSION.getFullCode(),
            FCollections.asSet(
                    ComponentOid.FSMA_VERSION.getFullCode(),
                    ComponentOid.FSAV_VERSION.getFullCode(),
                    ComponentOid.FSFW_VERSION.getFullCode())),
    /**
     * Each of the three constants from here on has a distinct dotted-name key, so their build keys
     * differ.
     */
    ATLANT_FOR_VIRTUAL_ENVIRONMENTS(
            ProductEdition.ATLANT_FOR_VIRTUAL_ENVIRONMENTS.getId(),
            "status.linux.products.atlant.virtual_environments",
            FCollections.asSet(
                    ComponentOid.FSMA_VERSION.getFullCode(),
                    ComponentOid.FSAV_VERSION.getFullCode())),
    ATLANT(
            ProductEdition.ATLANT.getId(),
            "status.linux.products.atlant",
            FCollections.asSet(
                    ComponentOid.FSMA_VERSION.getFullCode(),
                    ComponentOid.FSAV_VERSION.getFullCode())),
    ATLANT_PREMIUM(
            ProductEdition.ATLANT_PREMIUM.getId(),
            "status.linux.products.atlant.premium",
            FCollections.asSet(
                    ComponentOid.FSMA_VERSION.getFullCode(),
                    ComponentOid.FSAV_VERSION.getFullCode())),
    /**
     * Unlike the others, this set pairs the FSMA component with FSAUA instead of FSAV.
     */
    POLICY_MANAGER_PROXY(
            ProductEdition.POLICY_MANAGER_PROXY.getId(),
            ComponentOid.FSPMP_VERSION.getFullCode(),
            FCollections.asSet(
                    ComponentOid.FSMA_VERSION.getFullCode(),
                    ComponentOid.FSAUA_VERSION.getFullCode()
            ))
    ;

    private final ProductEdition productEdition;
    /**
     * Either a numeric OID or a dotted-name key, and both forms flow unchanged into the lookups
     * below.
     */
    private final String productVersionOid;
    private final Set<String> componentOids;

    ProductEditionWithComponents(int productId, String productVersionOid, Set<String> componentOids) {
        // Runs during enum initialisation, so a failure here fails loading of the whole enum.
        this.productEdition = EntityKt.resolveEnum(productId, ProductEdition.class);
        this.productVersionOid = productVersionOid;
        this.componentOids = componentOids;
    }

    @Override
    public Integer getId() {
        return productEdition.getId();
    }

    public String getProductName() {
        return productEdition.getProductName();
    }

    /**
     * Because the result is a set, a component key equal to the product key appears only once.
     */
    public Set<String> getVersionOids() {
        return FCollections.joinAsSet(Collections.singleton(productVersionOid), componentOids);
    }

    public String getProductVersionOid() {
        return productVersionOid;
    }

    /**
     * The lookup result is dereferenced directly, so this depends on Product recognising the
     * version key.
     */
    public String getProductOid() {
        return Product.getProductByVersionOid(productVersionOid).getProductOid();
    }

    public String getProductBuildOid() {
        // requireNonNull fails fast with a NullPointerException if the utility returns null. The
        // suffix branch is never null.
        return Objects.requireNonNull(com.telteno.common.util.Oid.isValidMibOid(productVersionOid) ?
                com.telteno.common.util.Oid.getProductBuildOid(productVersionOid) : productVersionOid + ".build");
    }

    /**
     * A nested holder is needed because enum constant arguments cannot refer to the enum's own
     * static fields before those are initialised. This class is loaded on first access, so the set
     * is ready when the constants are built.
     */
    private static final class Constants {
        /**
         * These three component keys are given as literal strings rather than ComponentOid
         * constants.
         */
        private static final String DEVICE_CONTROL_VERSION_OID = "1.3.6.1.4.1.2213.65.2.1";
        private static final String NETWORK_FILTER_VERSION_OID = "1.3.6.1.4.1.2213.82.2.1";
        private static final String WMI_PROVIDER_VERSION_OID = "1.3.6.1.4.1.2213.83.2.1";

        /**
         * The union of seven ComponentOid full codes and the three literals, so up to ten entries,
         * or fewer if any coincide.
         */
        static final Set<String> STANDARD_COMPONENT_OIDS = FCollections.joinAsSet(
                Stream.of(
                        ComponentOid.FSAV_VERSION,
                        ComponentOid.FSWTS_VERSION,
                        ComponentOid.FSHIPS_VERSION,
                        ComponentOid.FSAUA_VERSION,
                        ComponentOid.FSMA_VERSION,
                        ComponentOid.FSASW_VERSION,
                        ComponentOid.ORSP_VERSION
                ).map(ComponentOid::getFullCode).collect(Collectors.toSet()),

                FCollections.asSet(
                        DEVICE_CONTROL_VERSION_OID,
                        NETWORK_FILTER_VERSION_OID,
                        WMI_PROVIDER_VERSION_OID
                )
        );
    }
}
