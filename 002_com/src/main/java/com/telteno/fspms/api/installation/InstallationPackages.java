package com.telteno.fspms.api.installation;

import com.telteno.fspms.api.policy.PolicyFileGenerationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.springframework.security.access.annotation.Secured;

/**
 * Interface to manage server-wise installation packages.
 */
public interface InstallationPackages {
	
	/**
	 * Import package by its .zip archive.
	 * 
	 * @param zipFileInputStream input stream, providing zip archive contents.
	 * @param fileName name of file that is being imported.
	 * @param unignoreFailedImport if <code>true</code> then failed import should be unignored, otherwise it should be ignored.
	 * @return assigned package ID.
	 * 
	 * @exception InstallationPackageImportFailureException occurs when import fails.
	 * @exception InstallationPackageAlreadyExistsException occurs when the package that is going to be imported already exists.
	 * @exception java.io.IOException occurs when I/O errors happen during import.
	 */
	@Secured("ROLE_ADMIN")
    public long importPackage(final InputStream zipFileInputStream, final String fileName, final boolean unignoreFailedImport) 
			throws InstallationPackageImportFailureException, InstallationPackageAlreadyExistsException, IOException;

	/**
	 * Fails with InstallationPackageIsInUseException when the package is still in use.
	 */
	@Secured("ROLE_ADMIN")
	public void deletePackage(final long packageId) throws InstallationPackageIsInUseException;
	
	/**
	 * Deletes the package together with whatever uses it, so it does not fail on in-use packages.
	 */
	@Secured("ROLE_ADMIN")
	public void deletePackageWithUsages(final long packageId);

	/**
	 * Export installation package according to the given config.
	 * 
	 * @param installationConfig installation config to be saved into package.
	 * @param outputStream output stream to write package to.
	 * 
	 * @exception InstallationPackageNotFoundException thrown if specified package was not found.
	 * @exception java.io.IOException thrown if any I/O error occurs.
	 * @exception PolicyFileGenerationException thrown if policy file can't be generated.
	 */
	public void exportPackage(final InstallationPackageConfig installationConfig, final OutputStream outputStream) throws InstallationPackageNotFoundException, IOException, PolicyFileGenerationException;
	
	/**
	 * Exports by stored config id and fails if no such config exists.
	 */
	public void exportPackage(final long packageId, final OutputStream outputStream) throws InstallationPackageConfigNotFoundException, IOException;
	
	/**
	 * Get all available packages list.
	 * 
	 * @return list of packages.
	 */
	public List<InstallationPackage> getPackages();
	
	/**
	 * Both write to the given stream and fail if the package or the requested resource is missing.
	 */
	public void getMsiTemplate(final long packageId, final OutputStream outputStream) throws InstallationPackageNotFoundException, MsiTemplateNotFoundException;
	public void getRiws(final long packageId, final OutputStream outputStream) throws InstallationPackageNotFoundException, RiwsNotFoundException;
	
	/**
	 * Return package entry as is.
	 * 
	 * @param packageId ID of installation package
	 * @param entryName name of entry inside of package to be returned as is.
	 * @param outputStream stream to write package entry to.
	 * 
	 * @exception InstallationPackageNotFoundException occurs when the specified package was not found.
	 * @exception PackageEntryNotFoundException occurs when entry was not found in the specified package.
	 */
	public void getPackageEntry(final long packageId, final String entryName, final OutputStream outputStream) throws InstallationPackageNotFoundException, PackageEntryNotFoundException;
}
