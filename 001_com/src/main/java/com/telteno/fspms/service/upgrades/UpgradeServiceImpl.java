/*
 * Finds product upgrades to offer by posting the customer number to the registration service's
 * latest-products endpoint and filtering the releases it returns. A release is kept when it is a
 * newer PM build for the running platform, or newer than the highest installed version of a client
 * product. It must also be neither ignored nor already present among the imported installation
 * packages. Results are sorted newest release first. The mark methods keep one row per product OID
 * id in product_upgrades, holding the last recorded version plus its ignored and alert_sent flags,
 * and the query methods read those rows.
 */
package com.telteno.fspms.service.upgrades;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.db.JdbcUtils;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.registration.upgrades.LatestProductReleases;
import com.telteno.common.registration.upgrades.LatestProductsRequestBody;
import com.telteno.common.registration.upgrades.ProductRelease;
import com.telteno.common.util.Platform;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.installation.InstallationPackages;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.installation.ProductStatistics;
import com.telteno.fspms.api.upgrades.ShortFscVersion;
import com.telteno.fspms.api.upgrades.Upgrade;
import com.telteno.fspms.api.upgrades.UpgradeCheckException;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.google.common.annotations.VisibleForTesting;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.BidiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

@Service("upgradeService")
@Transactional
public class UpgradeServiceImpl implements UpgradeServicePrv {
	private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
	/**
	 * Resolved once, when this class is initialised, from this class; the injected constructor
	 * hands it out through a supplier.
	 */
	private static final FscVersion CURRENT_PM_VERSION = FscVersion.versionOf(ClassExtensionsKt.thisClass());

	private final Supplier<FscVersion> currentPmVersionSupplier;
	private final Supplier<Platform> currentPlatformSupplier;
	/**
	 * Keyed by product; the keys of each inner map are installed version strings, which
	 * isNewClientProductVersion parses.
	 */
	private final Supplier<Map<Product, Map<String, Integer>>> productStatisticsSupplier;
	private final URI latestProductsUrl;
	private final RestOperations registrationRestOperations;
	private final String corpRegBaseUrl;
	private final DbOperations dbOperations;
	private final BidiMap<Integer, String> oidDictionary;
	private final InstallationPackages installationPackages;

	@Inject
	public UpgradeServiceImpl(
			ProductStatistics productStatistics,
			DomainTree domainTree,
			RestOperations registrationRestOperations,
			String corpRegBaseUrl,
			DbOperations dbOperations,
			OidRepository oidRepository,
			InstallationPackages installationPackages) {
		// Wrapped in a supplier so that installed-product statistics are gathered afresh on every
		// getUpgrades(byte[]) call rather than once at construction.
		this(() -> productStatistics.getInstalledProducts(false, domainTree.getRootDomainId()),
				() -> CURRENT_PM_VERSION,
				Platform::currentPlatform,
				registrationRestOperations,
				corpRegBaseUrl,
				dbOperations,
				oidRepository.getOidDictionary(),
				installationPackages);
	}

	/**
	 * Takes suppliers and a ready OID dictionary so that tests can fix the version, platform and
	 * statistics.
	 */
	@VisibleForTesting
	UpgradeServiceImpl(
			Supplier<Map<Product, Map<String, Integer>>> productStatisticsSupplier,
			Supplier<FscVersion> currentPmVersionSupplier,
			Supplier<Platform> currentPlatformSupplier,
			RestOperations registrationRestOperations,
			String corpRegBaseUrl,
			DbOperations dbOperations,
			BidiMap<Integer, String> oidDictionary,
			InstallationPackages installationPackages) {
		this.productStatisticsSupplier = productStatisticsSupplier;
		this.currentPmVersionSupplier = currentPmVersionSupplier;
		this.currentPlatformSupplier = currentPlatformSupplier;
		this.registrationRestOperations = registrationRestOperations;
		this.corpRegBaseUrl = corpRegBaseUrl;
		this.dbOperations = dbOperations;
		// For a base URL B the endpoint is B/corp-reg/v1/latest-products.
		this.latestProductsUrl = URI.create(corpRegBaseUrl + "/corp-reg/v1/latest-products");
		this.oidDictionary = oidDictionary;
		this.installationPackages = installationPackages;
	}

	@Override
	public void markAlertSent(String productOid, FscVersion version) {
		// Reverse lookup from the OID string to its numeric id; that id keys every
		// product_upgrades query.
		Integer productOidId = oidDictionary.getKey(productOid);
		Optional<String> storedVersion = JdbcUtils.queryForOptional(dbOperations,
				"SELECT product_version FROM product_upgrades WHERE product_oid_id = ?",
				String.class,
				productOidId);
		if (storedVersion.isPresent()) {
			// Versions are compared in short form, so two versions that are equal in short form
			// count as the same release here.
			int versionsComparison = ShortFscVersion.compareAsShortVersions(FscVersion.parseFscVersion(storedVersion.get()), version);
			// A newer version replaces the stored one and starts fresh: the row is not ignored and
			// the alert is marked as sent.
			if (versionsComparison < 0) {
				dbOperations.update("UPDATE product_upgrades SET product_version = ?, ignored = ?, alert_sent = ? WHERE product_oid_id = ?",
						version.toString(),
						false,
						true,
						productOidId);
			} else if (0 == versionsComparison) {
				// With the same version only alert_sent is set, and any ignored flag is kept. A
				// stored version newer than the argument leaves the row untouched.
				dbOperations.update("UPDATE product_upgrades SET product_version = ?, alert_sent = ? WHERE product_oid_id = ?",
						version.toString(),
						true,
						productOidId);
			}
		} else {
			// With no row yet, any row for this id is deleted before the insert, so the insert
			// leaves a single row for it.
			dbOperations.update("DELETE FROM product_upgrades WHERE product_oid_id = ?",
					productOidId);
			dbOperations.update("INSERT INTO product_upgrades (product_oid_id, product_version, ignored, alert_sent) VALUES (?, ?, ?, ?)",
					productOidId,
					version.toString(),
					false,
					true);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isAlertSentOrIgnored(String productOid, FscVersion version) {
		// True only when a row with ignored or alert_sent set exists and its version is equal in
		// short form to, or newer than, the given one; without such a row the result is false.
		return JdbcUtils.queryForOptional(dbOperations,
				"SELECT product_version FROM product_upgrades WHERE product_oid_id = ? AND (ignored = TRUE OR alert_sent = TRUE)",
				String.class,
				oidDictionary.getKey(productOid))
				.map(FscVersion::parseFscVersion)
				.map(v -> ShortFscVersion.compareAsShortVersions(v, version) >= 0)
				.orElse(false);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Upgrade> getUpgrades() throws UpgradeCheckException {
		try {
			// The request body carries the customer number from registration data; the raw
			// response bytes are parsed in getUpgrades(byte[]).
			byte[] jsonBytes = registrationRestOperations.postForObject(latestProductsUrl, prepareRequestBody(), byte[].class);
			if (jsonBytes == null) {
				// An empty response body yields an empty list rather than an error.
				logger.info("No content was returned for latest products list from \"{}\"", latestProductsUrl);
				return Collections.emptyList();
			} else {
				return getUpgrades(jsonBytes);
			}
		} catch (RestClientException e) {
			logger.error("Failed to fetch latest products list from \"{}\"", latestProductsUrl, e);
			// Transport failures are logged with their cause and rethrown as UpgradeCheckException
			// carrying the base URL, not the full endpoint.
			throw new UpgradeCheckException(corpRegBaseUrl);
		}
	}

	/**
	 * Mirrors markAlertSent with the flags swapped. A newer version becomes the stored one with
	 * ignored set and alert_sent cleared, an equal version only sets ignored, and an older one
	 * changes nothing.
	 */
	public void markUpgradeIgnored(String productOid, FscVersion version) {
		Integer productOidId = oidDictionary.getKey(productOid);
		Optional<String> storedVersion = JdbcUtils.queryForOptional(dbOperations,
				"SELECT product_version FROM product_upgrades WHERE product_oid_id = ?",
				String.class,
				productOidId);
		if (storedVersion.isPresent()) {
			int versionsComparison = ShortFscVersion.compareAsShortVersions(FscVersion.parseFscVersion(storedVersion.get()), version);
			if (versionsComparison < 0) {
				dbOperations.update("UPDATE product_upgrades SET product_version = ?, ignored = ?, alert_sent = ? WHERE product_oid_id = ?",
						version.toString(),
						true,
						false,
						productOidId);
			} else if (0 == versionsComparison) {
				dbOperations.update("UPDATE product_upgrades SET product_version = ?, ignored = ? WHERE product_oid_id = ?",
						version.toString(),
						true,
						productOidId);
			}
		} else {
			dbOperations.update("DELETE FROM product_upgrades WHERE product_oid_id = ?",
					productOidId);
			dbOperations.update("INSERT INTO product_upgrades (product_oid_id, product_version, ignored, alert_sent) VALUES (?, ?, ?, ?)",
					productOidId,
					version.toString(),
					true,
					false);
		}
	}

	public void unignoreAllUpgrades() {
		// Clears ignored on every row while stored versions and alert_sent flags stay as they are,
		// so isUpgradeIgnored returns false for every product afterwards.
		dbOperations.update("UPDATE product_upgrades SET ignored = ?", false);
	}

	@Transactional(readOnly = true)
	@VisibleForTesting
	boolean isUpgradeIgnored(String productOid, FscVersion version) {
		// Like isAlertSentOrIgnored, except that only the ignored flag counts, so a row that
		// merely had an alert sent does not hide the upgrade.
		return JdbcUtils.queryForOptional(dbOperations,
				"SELECT product_version FROM product_upgrades WHERE product_oid_id = ? AND ignored = TRUE",
				String.class,
				oidDictionary.getKey(productOid))
				.map(FscVersion::parseFscVersion)
				.map(v -> ShortFscVersion.compareAsShortVersions(v, version) >= 0)
				.orElse(false);
	}

	private LatestProductsRequestBody prepareRequestBody() {
		String customerNumber = dbOperations.getRegDataProperty("fspms.customer.number");
		return new LatestProductsRequestBody(customerNumber);
	}

	@VisibleForTesting
	List<Upgrade> getUpgrades(byte[] jsonBytes) throws UpgradeCheckException {
		// Statistics and package versions are read once per call and shared by all releases, but
		// isUpgradeIgnored still queries the database for each release that passes isApplicable.
		Map<Product, Map<String, Integer>> productStatistics = productStatisticsSupplier.get();
		Map<String, FscVersion> packageVersions = installationPackages.getPackagesOidToVersionMap();
		// Filters run in this order: applicability, then ignored state, then already-imported
		// packages. The survivors are sorted by release date, newest first, and copied into
		// Upgrade objects.
		return getLatestProductVersions(new String(jsonBytes, StandardCharsets.UTF_8)).stream()
				.filter(p -> isApplicable(p, productStatistics))
				.filter(p -> !isUpgradeIgnored(p.getProductOid(), p.getVersion()))
				.filter(p -> !isPackageAlreadyImported(p, packageVersions))
				.sorted(Comparator.comparing(ProductRelease::getReleaseDate).reversed())
				.map(p -> new Upgrade(p.getProductOid(), p.getOs(), p.getVersion(), p.getReleaseDate(), p.getProductPage()))
				.collect(Collectors.toList());
	}

	private List<ProductRelease> getLatestProductVersions(String json) throws UpgradeCheckException {
		try {
			// JSON parse or mapping failures are logged and become UpgradeCheckException carrying
			// the base URL.
			LatestProductReleases latestProductReleases = JsonUtils.fromJson(json, LatestProductReleases.class);
			return latestProductReleases.getLatestProducts();
		} catch (JsonParseException | JsonMappingException e) {
			logger.error("Failed to parse JSON string with upgrades", e);
			throw new UpgradeCheckException(corpRegBaseUrl);
		}
	}

	private boolean isApplicable(ProductRelease productRelease, Map<Product, Map<String, Integer>> productStatistics) {
		// Short-circuits: the client-product check runs only when the release is not a PM upgrade.
		return isNewPmVersion(productRelease) || isNewClientProductVersion(productRelease, productStatistics);
	}

	private boolean isPackageAlreadyImported(ProductRelease productRelease, Map<String, FscVersion> packageVersions) {
		FscVersion packageVersion = packageVersions.get(productRelease.getProductOid());
		// A release is hidden once a package with the same OID has been imported at a version that
		// is equal in short form or newer; when no package exists, the release counts as not
		// imported.
		return packageVersion != null
				&& ShortFscVersion.compareAsShortVersions(packageVersion, productRelease.getVersion()) >= 0;
	}

	private boolean isNewClientProductVersion(ProductRelease productRelease, Map<Product, Map<String, Integer>> productStatistics) {
		// Installed versions are the keys of the product's statistics map; a product that is
		// missing from the statistics means no upgrade.
		Map<String, Integer> installedVersions = productStatistics.get(Product.getProductByOid(productRelease.getProductOid()));
		// Invalid version strings are skipped, and the highest valid one by natural order must
		// compare lower in short form than the release; if no key is valid the result is false.
		// For example, with keys "bad" and two valid versions, the release is offered only if it
		// is newer than the larger of the two.
		return installedVersions != null && installedVersions.keySet().stream()
				.filter(FscVersion::isValidFscVersion)
				.map(FscVersion::parseFscVersion)
				.max(Comparator.naturalOrder())
				.map(v -> ShortFscVersion.compareAsShortVersions(v, productRelease.getVersion()) < 0)
				.orElse(false);
	}

	private boolean isNewPmVersion(ProductRelease productRelease) {
		Platform currentPlatform = currentPlatformSupplier.get();
		String upgradeOs = productRelease.getOs();
		FscVersion upgradeVersion = productRelease.getVersion();
		FscVersion currentPmVersion = currentPmVersionSupplier.get();
		// All three conditions must hold. The release's OID must equal the fixed OID, and its OS
		// string must match the running platform: any Windows platform with "windows", or only
		// LINUX with "linux", case-insensitive. It must also be newer in short form than the
		// current version. Any other platform never matches.
		return "1.3.6.1.4.1.2213.84".equals(productRelease.getProductOid())
				&& (((currentPlatform.isWindows() && "windows".equalsIgnoreCase(upgradeOs))
				|| ((currentPlatform == Platform.LINUX) && "linux".equalsIgnoreCase(upgradeOs))))
				&& ShortFscVersion.compareAsShortVersions(upgradeVersion, currentPmVersion) > 0;
	}
}
