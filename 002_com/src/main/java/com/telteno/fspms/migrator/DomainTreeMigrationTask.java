/*
 * Rebuilds the domain tree from a directory hierarchy, starting at the root domain directory and
 * visiting children depth-first. In each directory it deserializes domain.ser, or, if that is
 * unreadable, rebuilds a Host from stored host status or a SuperDomain from its subdirectories. It
 * then validates the domain, converts it with DomainMigrator and adds it to the DomainTree under
 * its parent. Each added domain is recorded in getDomains(), keyed by old ID and pairing old and
 * new objects; the duplicate checks and later tasks read that map. When two hosts share an
 * identity, only the one judged newer stays in the tree.
 */
package com.telteno.fspms.migrator;

import NortaZo.TelteNo.Administrator.domain.Domain;
import NortaZo.TelteNo.Administrator.domain.Host;
import NortaZo.TelteNo.Administrator.domain.SuperDomain;
import NortaZo.security.DFSignedObject;

import com.telteno.common.io.ByteArray;
import com.telteno.common.io.ClosingUtils;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fsa.product.Platform;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.DuplicateIdentityException;
import com.telteno.fspms.api.domain.operation.AddDomains;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DomainTreeMigrationTask extends MigrationTaskBase {
    /**
     * Looked for in every domain directory; recovered domains still get a fileRelPath pointing at
     * this name even when the file is absent.
     */
    private static final String DOMAIN_FILE = "domain.ser";

    private final DomainTree domainTree;

    /**
     * Set at the start of doMigrate and read by isRootDomain, so it must be assigned before the
     * recursion begins.
     */
    private File rootDomainDir;
    /**
     * Counts every domain that passed conversion, including hosts dropped as older duplicates;
     * drives progress reports and the final migrated count.
     */
    private long migratedDomains = 0;

    public DomainTreeMigrationTask(MigrationTaskStatusObserver statusObserver, DomainTree domainTree) {
        super(ResourceUtils.getResourceString("name"), statusObserver);
        this.domainTree = domainTree;
    }

    @Override
    protected void doMigrate() throws CommdirMigrateException, InterruptedException, MigrationWarningException {
        // Must come before migrateDomains, since isRootDomain dereferences this field for every
        // directory visited.
        rootDomainDir = getCommDirData().getRootDomainDir();

        migrateDomains();
        getCommDirData().setMigratedDomainCount(migratedDomains);
    }

    private void migrateDomains() throws CommdirMigrateException, InterruptedException {
        // The root has no parent, so parentId is null; addToTree never uses parentId for the root.
        migrateDomain(null, getCommDirData().getRootDomainDir());
    }

    private void migrateDomain(Long parentId, File domainDir) throws CommdirMigrateException, InterruptedException {
        // Checked once per directory, so cancellation takes effect between domains rather than
        // mid-domain.
        isCancelRequested();

        File domainFile = new File(domainDir, DOMAIN_FILE);
        Domain domain = getDomain(domainDir, domainFile);

        // Runs before the null test so that a missing or non-SuperDomain root aborts the
        // migration, while any other unreadable, unrecoverable directory is skipped silently
        // together with its whole subtree.
        boolean rootDomain = checkRootDomain(domainDir, domain);

        if (domain == null) {
            return;
        }

        checkDomainIsInCorrectDirectory(domainDir, domain);
        checkForDuplicateId(domain);
        checkChildReferences(domainDir, domain);

        // Any failure in conversion or insertion, including the RuntimeExceptions raised while
        // resolving duplicate identities, is rethrown as CommdirMigrateException.
        try {
            DomainMigrator domainMigrator = (new DomainMigrator(getCommDirData().getCommdirPath(), domain, rootDomain));
            com.telteno.fspms.api.domain.Domain newDomain = domainMigrator.migrate();

            // A host rejected as the older duplicate is not recorded, so identity lookups and the
            // host status migration never see it.
            if (addToTree(parentId, rootDomain, newDomain)) {
                getDomains().put(LongUtils.asLong(domain.ID), new DomainPair(domain, newDomain));
            }

            // Incremented even when addToTree returned false, so the count can exceed the number
            // of domains in the tree.
            migratedDomains++;
            // report progress every 50 domains
            if (migratedDomains % 50 == 0) {
                MigrationTaskStatus status = getStatus();
                status.setProcessedItemsType(MigrationTaskStatus.ProcessedItemsType.DOMAINS);
                status.setCurrentlyProcessedItems(migratedDomains);
                updateStatus(status);
            }

        } catch (Exception ex) {
            throw new CommdirMigrateException(ex);
        }

        // Children are visited only after this domain was added, each with this domain's old ID as
        // its parentId.
        migrateChildren(domainDir, domain);
    }

    /**
     * Returns whether newDomain ended up in the tree. The root initializes the tree directly.
     * Other domains are added under parentId. On a duplicate identity, the newer host wins: if
     * newDomain is newer, the existing host is deleted from both the tree and the domain map, and
     * newDomain is added again. Otherwise newDomain is dropped and false is returned.
     */
    private boolean addToTree(Long parentId, boolean rootDomain, com.telteno.fspms.api.domain.Domain newDomain) {
        if (rootDomain) {
            domainTree.initDomainTree((CompositeDomain) newDomain);
            return true;
        }

        try {
            domainTree.add(new AddDomains(FCollections.asMap(FCollections.entry(parentId, Arrays.asList(newDomain)))));
            return true;
        } catch (DuplicateIdentityException e) {

            // try to handle unique identity constraint violation

            long hostIdWithSameIdentity = getHostIdWithSameIdentity(newDomain);
            long notMigratedHostId;
            boolean newDomainAdded;
            // The comparison uses last connection time, falling back to ID; the older host's ID
            // becomes notMigratedHostId and is named in the warning below.
            if(hostNewerThanInDb(newDomain, hostIdWithSameIdentity)) {
                notMigratedHostId = hostIdWithSameIdentity;
                domainTree.delete(new long[]{hostIdWithSameIdentity});
                // Removing the map entry keeps later identity lookups and the host status
                // migration from reaching the deleted host.
                getDomains().remove(LongUtils.asLong(hostIdWithSameIdentity));
                try {
                    domainTree.add(new AddDomains(FCollections.asMap(FCollections.entry(parentId, Arrays.asList(newDomain)))));
                    newDomainAdded = true;
                } catch (DuplicateIdentityException ex) {
                    throw new RuntimeException(ex); // should not happen
                }
            } else {
                notMigratedHostId = newDomain.getId();
                newDomainAdded = false;
            }

            logger.warn("Hosts with duplicate identity '{}' have been found, host with ID {} is not migrated as it looks older", newDomain.getHostIdentity(), LongUtils.asLong(notMigratedHostId));

            return newDomainAdded;
        }
    }

    /**
     * Linear scan over all recorded domains, returning the key of the first whose new domain has
     * an equal host identity; throws a RuntimeException when none matches.
     */
    private long getHostIdWithSameIdentity(com.telteno.fspms.api.domain.Domain newDomain) {
        String hostIdentity = newDomain.getHostIdentity();
        for (Map.Entry<Long, DomainPair> entry : getDomains().entrySet()) {
            if(hostIdentity.equals(entry.getValue().getNewDomain().getHostIdentity())) {
                return entry.getKey();
            }
        }

        // should not happen
        throw new RuntimeException();
    }

    /**
     * Example: new time 200 vs recorded 100 gives true; new null vs recorded 100 gives false; new
     * 200 vs recorded null gives true; both null with IDs 7 vs 5 gives true, so the higher ID
     * wins.
     */
    private boolean hostNewerThanInDb(com.telteno.fspms.api.domain.Domain newDomain, long migratedHostId) {
        com.telteno.fspms.api.domain.Domain migratedHost = getDomains().get(LongUtils.asLong(migratedHostId)).getNewDomain();
        Long newHostLastConnectionTime = newDomain.getLastConnectionTime();
        Long migratedHostLastConnectionTime = migratedHost.getLastConnectionTime();
        if (newHostLastConnectionTime != null) {
            return (migratedHostLastConnectionTime == null) || (newHostLastConnectionTime.compareTo(migratedHostLastConnectionTime) > 0);
        } else {
            return (migratedHostLastConnectionTime == null) && (newDomain.getId()> migratedHostId);
        }
    }

    /**
     * Root status comes from the directory's location, not its content; at that location anything
     * but a SuperDomain, including null, aborts.
     */
    private boolean checkRootDomain(File domainDir, Domain domain) throws CommdirMigrateException {
        boolean rootDomain = isRootDomain(domainDir);

        if (rootDomain) {
            if (domain == null || !(domain instanceof SuperDomain)) {
                throw new CommdirMigrateException(ResourceUtils.getResourceString("rootDomainIsMissing"));
            } else {
                logger.info("Found root domain at {}", domainDir);
            }
        }
        return rootDomain;
    }

    /**
     * The directory name must match the domain's ID string ignoring case, which catches domain
     * files moved or copied into the wrong directory.
     */
    private void checkDomainIsInCorrectDirectory(File domainDir, Domain domain) throws CommdirMigrateException {
        String domainIdString = Domain.getDomainIdString(domain.ID);
        String domainDirName = domainDir.getName();
    
        if (!domainDirName.equalsIgnoreCase(domainIdString)) {
            String error =
                    ResourceUtils.getResourceString(
                            "domainIdIsNotEqualToParentDirectory",
                                        new Object[]{domainIdString,
                                        domainDirName});

            throw new CommdirMigrateException(error);
        }
    }

    /**
     * An old ID seen twice aborts the migration; both conflicting domains are logged with their
     * relative paths before the generic error is thrown.
     */
    private void checkForDuplicateId(Domain domain) throws CommdirMigrateException {
        Long domainId = LongUtils.asLong(domain.ID);

        if (getDomains().containsKey(domainId)) {
            StringBuilder message = new StringBuilder(
                    String.format("Found domain ID (%s) duplicate:", Domain.getDomainIdString(domain.ID)));

            message.append("\n");
            message.append(getDuplicatedDomainInfo(domain));
            message.append(getDuplicatedDomainInfo(getDomains().get(domainId).getOldDomain()));

            logger.error(message.toString());

            throw new CommdirMigrateException(ResourceUtils.getResourceString("foundDuplicatedDomains"));
        }
    }

    /**
     * All child IDs are checked to exist as subdirectories before any child is migrated, so a
     * dangling reference aborts before the subtree is touched.
     */
    private void checkChildReferences(File domainDir, Domain domain) throws CommdirMigrateException {
        if (domain instanceof SuperDomain) {
            SuperDomain superDomain = (SuperDomain) domain;

            for (String childId : superDomain.childIDs) {
                File childDomainDir = new File(domainDir, childId);

                if (!childDomainDir.isDirectory()) {
                    throw new CommdirMigrateException(ResourceUtils.getResourceString(
                            "domainReferencesNonExistingChild", new Object[]{superDomain.name, childId}));
                }
            }
        }
    }

    private void migrateChildren(File domainDir, Domain domain) throws CommdirMigrateException, InterruptedException {
        if (domain instanceof SuperDomain) {
            SuperDomain superDomain = (SuperDomain) domain;

            for (String childId : superDomain.childIDs) {
                migrateDomain(LongUtils.asLong(domain.ID), new File(domainDir, childId));
            }
        }
    }

    /**
     * Any domain that is not a Host is cast to SuperDomain.
     */
    private String getDuplicatedDomainInfo(Domain domain) {
        if (domain instanceof Host) {
            Host dupHost = (Host) domain;
            return (String.format("  Host: '%s' at '%s'", dupHost.toString(), dupHost.fileRelPath));
       } else {
            SuperDomain dupSuperDomain = (SuperDomain) domain;
            return (String.format("  Policy domain: '%s' at '%s'", dupSuperDomain.toString(), dupSuperDomain.fileRelPath));
        }
    }

    /**
     * Strips the domain tree root path and one separator: root /a/tree and file
     * /a/tree/r/x/domain.ser give r/x/domain.ser. The file must lie under that root.
     */
    private String getDomainRelPath(File file) {
        String domainFileAbsPath = file.getAbsolutePath();
        return domainFileAbsPath.substring(getCommDirData().getDomainTreeRoot().getAbsolutePath().length() + 1);
    }

    /**
     * True only when the directory's relative path equals the root domain directory's name,
     * compared ignoring case, that is, a directory directly under the tree root with that name.
     */
    private boolean isRootDomain(File domainDir) {
        return rootDomainDir.getName().equalsIgnoreCase(getDomainRelPath(domainDir));
    }    
        
    /**
     * Fallback order: a non-empty domain.ser, then host recovery from status, then SuperDomain
     * recovery from subdirectories; null when all three fail. Errors from loading the file are
     * swallowed so that recovery can still be tried.
     */
    private Domain getDomain(File domainDir, File domainFile) {

        try {
            // Try to load domain from 'domain.ser'
            if (domainFile.exists() && domainFile.length() > 0) {
                return loadDomain(domainDir, domainFile);
            }

        } catch (CommdirMigrateException ignore) {
        }

        Domain domain;
        // If domain was not found
        // maybe it is a recoverable Host
        if ((domain = tryToRecoverHost(domainDir)) != null) {
            return domain;
        }

        // or SuperDomain
        if ((domain = tryToRecoverSuperDomain(domainDir)) != null) {
            return domain;
        }

        return null;
    }

    /**
     * Accepts names that parse as base 36 longs, e.g. "1a" is 46; null, empty or unparsable names
     * give false.
     */
    private boolean isValidDomainIdString(String id)
    {
        try
        {
            if(StringUtils.isNullOrEmpty(id))
                return false;

            Long domainId = LongUtils.asLong(LongUtils.parseLong(id, 36));
            return domainId != null;
        }
        catch (FNumberFormatException ignore)
        {
            return false;
        }
    }

    /**
     * Builds a SuperDomain whose ID is the directory name parsed in base 36 and whose children are
     * the subdirectories with valid ID names, in listFiles order; returns null when parsing fails
     * or no child name qualifies.
     */
    private Domain tryToRecoverSuperDomain(File domainDir) {
        try {
            if(!isCompositeDomain(domainDir)) {
                return null;
            }

            // create new SuperDomain
            String domainStringId = domainDir.getName();
            long id = Long.parseLong(domainStringId, 36);
            SuperDomain domain = new SuperDomain(domainStringId, id);
            domain.fileRelPath = getDomainRelPath(new File(domainDir, DOMAIN_FILE));

            List<String> children = new ArrayList<String>();

            // create child IDs array
            for (File child : domainDir.listFiles()) {
                if (child.isDirectory() && isValidDomainIdString(child.getName())) {
                    children.add(child.getName());
                }
            }

            // if the parent has no valid children then this is not a recoverable SuperDomain
            if(children.size() <= 0)
                return null;

            // convert list to array
            String[] childIDs = new String[children.size()];
            for (int i = 0; i < children.size(); i++) {
                childIDs[i] = children.get(i);
            }

            domain.childIDs = childIDs;
            logger.warn("SuperDomain (ID: {} , children: {} , relPath: {} ) was recovered",
                      new Object[]{
                              domainStringId,
                              IntegerUtils.asInteger(children.size()),
                              domain.fileRelPath});
            return domain;
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    /**
     * True for a directory with a valid ID name and at least one subdirectory of any name.
     */
    private boolean isCompositeDomain(File domainDir) {
        // if domainDir name is not valid domain id string then is not a SuperDomain
        if(isValidDomainIdString(domainDir.getName())) {
            // if parent does not have at least one child then this is not a SuperDomain
            for (File child : domainDir.listFiles()) {
                if (child.isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds a Host from the host's stored full status, returning null when there is no status
     * or its UID entry is empty; the ID is the directory name parsed in base 36.
     */
    private Domain tryToRecoverHost(File domainDir) {
        Map<String, String> fullStatus = DomainMigrator.getHostFullStatus(domainDir.getName(), getCommDirData().getCommdirPath(), logger);

        if (fullStatus == null || fullStatus.size() <= 0)
            return null;

        String hostUid = fullStatus.get("1.3.6.1.4.1.2213.11.2.90.9");
        if (StringUtils.isNullOrEmpty(hostUid)) {
            return null;
        }

        // create new Host
        File domainFile = new File(domainDir, DOMAIN_FILE);
        String hostStringId = domainDir.getName();

        Host host = new Host(null, Long.parseLong(hostStringId, 36));

        // Platform code 1 maps to WORKSTATION, 2 to SERVER and any other value to UNKNOWN.
        int platform = Integer.parseInt(fullStatus.get("1.3.6.1.4.1.2213.11.2.90.4"), 10);

        host.platformType = (platform == 1) ?
                Platform.Type.WORKSTATION : ((platform == 2) ?
                Platform.Type.SERVER : Platform.Type.UNKNOWN);

        host.osVersion = fullStatus.get("1.3.6.1.4.1.2213.11.2.90.5");
        host.winsName = fullStatus.get("1.3.6.1.4.1.2213.11.2.90.6");
        host.dnsName = fullStatus.get("1.3.6.1.4.1.2213.11.2.90.7");
        host.ipList = fullStatus.get("1.3.6.1.4.1.2213.11.2.90.8");
        host.uid = hostUid;
        host.identityType = 3;
        host.fileRelPath = getDomainRelPath(domainFile);

        logger.warn("Host (ID:{}, relPath:{}) was recovered from full status", hostStringId, host.fileRelPath);

        return host;
    }

    /**
     * Reads the whole file into memory and deserializes a single object, unwrapping a
     * DFSignedObject if present; the result gets fileRelPath set relative to the domain tree root.
     */
    private Domain loadDomain(File domainDir, File domainFile) throws CommdirMigrateException {

        ObjectInputStream in = null;

        try {
            if (domainFile.exists() && domainFile.length() > 0) {

                ByteArray fileBytes = IOUtils.getFileBytes(domainFile);
                in = new ObjectInputStream(fileBytes.getInputStream());
                Object obj = in.readObject();
                in.close();

                Domain domain;

                if (obj instanceof DFSignedObject) {

                    DFSignedObject signedObject = (DFSignedObject) obj;
                    domain = (Domain) signedObject.getObject();

                } else {

                    domain = (Domain) obj;
                }

                domain.fileRelPath = getDomainRelPath(domainFile);

                return domain;

            } else {
                throw new CommdirMigrateException(
                        ResourceUtils.getResourceString("domainFileNotExist", new Object[]{domainDir.getName()}));
            }

        } catch (ClassCastException ex) {
            // Wrong content type, missing classes and read errors all produce the same broken-file
            // error naming the relative path and directory.
            logger.warn("Error while reading domain file: {}", ex.getMessage());
            throw new CommdirMigrateException(
                    ResourceUtils.getResourceString("domainFileIsBroken",
                            new Object[]{getDomainRelPath(domainFile),
                            domainFile.getParentFile().getName()}));
            
        } catch (ClassNotFoundException ex) {
            logger.warn("Error while reading domain file: {}", ex.getMessage());
            throw new CommdirMigrateException(
                    ResourceUtils.getResourceString("domainFileIsBroken",
                            new Object[]{getDomainRelPath(domainFile),
                            domainFile.getParentFile().getName()}));
            
        } catch (IOException ex) {
            logger.warn("Error while reading domain file: {}", ex.getMessage());
            throw new CommdirMigrateException(
                    ResourceUtils.getResourceString("domainFileIsBroken",
                            new Object[]{getDomainRelPath(domainFile),
                            domainFile.getParentFile().getName()}));
            
        } finally {
            // Also closes the stream when readObject throws before the explicit close.
            ClosingUtils.closeQuietly(in);
        }

    }
}
