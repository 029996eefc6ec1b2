/*
 * Service contract for installation packages: import, delete, usage check, listing, export of
 * configured packages, and streaming stored artefacts or single entries to a caller-supplied
 * stream. Admin-only methods carry Secured("ROLE_ADMIN") with AdminIsRoot, domain parameters carry
 * UserOwnsDomains, and the whole interface is marked Monitored. Enforcement depends on whatever
 * processes these annotations.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.api.security.UserOwnsDomains;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.annotation.Secured;

@Monitored
public interface InstallationPackages {

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    long importPackage(InputStream is, String name, byte[] signature)
            throws InstallationPackageImportFailureException, IOException;

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void deletePackage(long id) throws InstallationPackageIsInUseException;

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void deletePackageWithUsages(long id);

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    boolean isInUse(long id);

    /**
     * Writes the package built from config to the stream; unlike import and delete, it carries no
     * role annotation.
     */
    void exportPackage(InstallationPackageConfig config, OutputStream response)
            throws InstallationPackageNotFoundException, IOException, PolicyValidationException;

    List<InstallationPackage> getPackages();

    void getMsiTemplate(long packageId, OutputStream out)
            throws InstallationPackageNotFoundException, MsiTemplateNotFoundException;

    void getRiws(long packageId, OutputStream out) throws InstallationPackageNotFoundException, RiwsNotFoundException;

    void getPackageEntry(long id, String entry, OutputStream response)
            throws InstallationPackageNotFoundException, PackageEntryNotFoundException;

    /**
     * domainId carries UserOwnsDomains, as in getCosmosSchema.
     */
    void getUpdatedSettingsZip(long id, String entry, @UserOwnsDomains Long domainId, OutputStream response,
            Integer productId) throws InstallationPackageNotFoundException, PackageEntryNotFoundException;

    byte[] getCosmosSchema(@UserOwnsDomains Long domainId, Integer ownerProductId);

	@Secured("ROLE_ADMIN")
	@AdminIsRoot
	Map<String, FscVersion> getPackagesOidToVersionMap();

}
