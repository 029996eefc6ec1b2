/*
 * Builds an AlertSource for a component OID in a domain by combining three lookups. The company
 * name comes from the MIB tree, product name and version come from a chain of fallbacks over
 * products and installed-product statistics, and host details plus a slash-joined path come from
 * the domain tree. The MIB tree is taken fresh from the supplier on each lookup.
 */
package com.telteno.fspms.alert;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.Oid;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.hostmessage.alerts.AlertTypeExtensionsKt;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.installation.ProductStatistics;
import com.telteno.fspms.api.mib.MibNode;
import com.telteno.fspms.api.mib.Mibs;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

@Component
public final class AlertSourceResolverImpl implements AlertSourceResolver {

    private final Supplier<Mibs> mibsSupplier;
    private final DomainTree domainTree;
    private final ProductStatistics productStatistics;

    public AlertSourceResolverImpl(Supplier<Mibs> mibsSupplier, DomainTree domainTree,
            ProductStatistics productStatistics) {
        this.mibsSupplier = mibsSupplier;
        this.domainTree = domainTree;
        this.productStatistics = productStatistics;
    }

    @Override
    public AlertSource determine(long domainId, String componentOid) {
        return getAlertSource(Objects.requireNonNull(componentOid), domainId);
    }

    private AlertSource getAlertSource(String componentOid, long domainId) {
        final Pair<String, String> productNameAndVersion = resolveProductNameAndVersion(componentOid, domainId);
        // With no known path for the domain, a single default-built host stands in, so the path
        // string is that host's text alone.
        final List<Domain> domainPath = domainTree.getDomainPath(domainId)
                .orElseGet(() -> Collections.singletonList(Host.host().build()));
        // The last element of the path is taken as the host and cast; the path must end with a
        // Host.
        final Host host = (Host) domainPath.get(domainPath.size() - 1);
        return new AlertSource(
                getCompanyName(),
                productNameAndVersion.getKey(),
                productNameAndVersion.getValue(),
                host.toString(),
                StringUtils.normalizeNullToEmpty(host.getHostIdentity()),
                domainPath.stream()
                        .map(Domain::toString)
                        .collect(Collectors.joining("/"))
        );
    }

    private String getCompanyName() {
        // Looks up the company MIB node by its numbered OID; without it the name falls back to
        // Unknown company.
        return mibsSupplier.get()
                .getOptionalNode(MibNode.class, Oid.TELTENO_OID.getNumberedString(), -1)
                .map(MibNode::getName)
                .orElse("Unknown company");
    }

    /**
     * Tries in order: a product known by the OID, with version from status info; an installed
     * product in the domain that protects hosts; any installed product; the MIB node name for the
     * OID with status version; and finally the alert source display name with an empty version.
     * When several products match a step, findAny picks one with no set order.
     */
    private Pair<String, String> resolveProductNameAndVersion(String componentOid, long domainId) {
        Product product = Product.getProductByOid(componentOid);
        if (product != null) {
            return Pair.of(product.getName(), getProductComponentVersion(componentOid, domainId));
        }
        Map<Product, Map<String, Integer>> installedProducts = productStatistics.getInstalledProducts(false,
                new long[]{domainId});
        return installedProducts.entrySet().stream()
                .filter(entry -> entry.getKey().protectsHosts())
                .findAny().map(AlertSourceResolverImpl::toProductNameAndVersion)
                .orElseGet(() -> installedProducts.entrySet().stream()
                        .findAny().map(AlertSourceResolverImpl::toProductNameAndVersion)
                        .orElseGet(() -> getProductComponentName(componentOid)
                                .map(n -> Pair.of(n, getProductComponentVersion(componentOid, domainId)))
                                .orElse(Pair.of(AlertTypeExtensionsKt.getSource(componentOid).getDisplayName(), "")))
                );
    }

    private static Pair<String, String> toProductNameAndVersion(Map.Entry<Product, Map<String, Integer>> entry) {
        return Pair.of(entry.getKey().getName(), entry.getValue().keySet().iterator().next());
    }

    private Optional<String> getProductComponentName(String componentOid) {
        return mibsSupplier.get()
                .getOptionalNode(MibNode.class, componentOid, -1)
                .map(MibNode::getName);
    }

    private String getProductComponentVersion(String componentOid, long domainId) {
        // For OID 1.2.3 the version is read from 1.2.3.2.1; a missing entry becomes an empty
        // string.
        String versionOid = componentOid + ".2.1";
        Map<String, String> statusInfo = domainTree.getStatusInfo(domainId, Collections.singleton(versionOid));
        return StringUtils.normalizeNullToEmpty(statusInfo.get(versionOid));
    }

}
