/*
 * Holds the state that the migration tasks share for one commdir run. This covers the commdir and
 * key pair paths, the loaded program state and key pair, and a map from domain ID to its old and
 * new domain pair. It also holds a map from old report file paths to new report IDs, and the
 * overall exit code. Tasks read it through getCommDirData, and cancelling the run also marks it as
 * failed.
 */
package com.telteno.fspms.migrator;

import NortaZo.TelteNo.Administrator.domain.Host;
import NortaZo.TelteNo.Administrator.state.ProgramState;

import java.io.File;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

public class CommDirData
{
	
	private File oldDbPath;
	
	static enum MigrationExitCode
	{
		/**
		 * NOTHING_TO_DO reports -1 as its exit code, which is distinct from both success and
		 * failure.
		 */
		SUCCESS(0), FAILED(1), NOTHING_TO_DO(-1);
		
		int exitCode;
		
		MigrationExitCode(int exitCode)
		{
			this.exitCode = exitCode;
		}
		
		public int getExitCode()
		{
			return exitCode;
		}
		
	}
	
	/**
	 * With / as the separator this is domains/0/, and the fsa form is fsa/domains/0/.
	 */
	public static final String DOMAINS_TREE_DIR = "domains" + File.separatorChar + "0" + File.separatorChar;
	public static final String FSA_DOMAINS_TREE_DIR = "fsa" + File.separatorChar + DOMAINS_TREE_DIR;
	
	/**
	 * A value of -1 marks the host count as not yet computed; see getHostsCount.
	 */
	private long hostsCount = -1;
	
	private String commdirPath;
	private String keyPairPath;
	private File domainTreeRoot;
	private File rootDomainDir;
	private long migratedDomainCount;
	/**
	 * This field is volatile so that a cancel set by one thread is seen by tasks calling
	 * isCanceled on another thread.
	 */
	private volatile boolean canceled = false;
	private ProgramState loadedMetainfo;
	private KeyPair keyPair;
	private final Map<Long, DomainPair> idToDomain = new HashMap<Long, DomainPair>();
	private final Map<String, Long> oldReportFilePathToNewReportIdMap = new HashMap<String, Long>();
	private MigrationExitCode migrationResult = MigrationExitCode.SUCCESS;
	private boolean areTherePolicyBasedInstallations;
	
	public void setCanceled()
	{
		// The result is written before the volatile flag, so a reader that sees canceled as true
		// also sees FAILED.
		setResult(MigrationExitCode.FAILED);
		canceled = true;
	}
	
	public boolean isCanceled()
	{
		return canceled;
	}
	
	public void setCommdirPath(String commdirPath)
	{
		this.commdirPath = commdirPath;
		// Setting the commdir path also resets the domain tree root; for example, commdir /data
		// gives /data/fsa/domains/0/.
		setDomainTreeRoot(new File(commdirPath, FSA_DOMAINS_TREE_DIR));
	}
	
	public String getCommdirPath()
	{
		return commdirPath;
	}
	
	public void setKeyPairPath(String keyPairPath)
	{
		this.keyPairPath = keyPairPath;
	}
	
	public String getKeyPairPath()
	{
		return keyPairPath;
	}
	
	public File getDomainTreeRoot()
	{
		return domainTreeRoot;
	}
	
	public void setDomainTreeRoot(File domainTreeRoot)
	{
		this.domainTreeRoot = domainTreeRoot;
	}
	
	public File getRootDomainDir()
	{
		return rootDomainDir;
	}
	
	public void setRootDomainDir(File value)
	{
		rootDomainDir = value;
	}
	
	public ProgramState getLoadedMetaInfo()
	{
		return loadedMetainfo;
	}
	
	public void setLoadedMetaInfo(ProgramState value)
	{
		loadedMetainfo = value;
	}
	
	public KeyPair getKeyPair()
	{
		return keyPair;
	}
	
	public void setKeyPair(KeyPair keyPair)
	{
		this.keyPair = keyPair;
	}
	
	public Map<Long, DomainPair> getIdToDomainMap()
	{
		// This returns the live map, not a copy, so entries added through it count in
		// getHostsCount only before that method's first call.
		return idToDomain;
	}
	
	public long getMigratedDomainCount()
	{
		return migratedDomainCount;
	}
	
	public void setMigratedDomainCount(long migratedDomainCount)
	{
		this.migratedDomainCount = migratedDomainCount;
	}
	
	public MigrationExitCode getResult()
	{
		return migrationResult;
	}
	
	public void setResult(MigrationExitCode result)
	{
		this.migrationResult = result;
	}
	
	public synchronized long getHostsCount()
	{
		// The count is computed once and then cached, so the first call must come after idToDomain
		// is complete; hosts added later are never counted.
		if (hostsCount == -1)
		{
			long count = 0;
			for (Map.Entry<Long, DomainPair> entry : idToDomain.entrySet())
			{
				if (entry.getValue().getOldDomain() instanceof Host)
				{
					count++;
				}
			}
			hostsCount = count;
		}
		
		return hostsCount;
	}
	
	public Map<String, Long> getOldReportFilePathToNewReportIdMap()
	{
		return oldReportFilePathToNewReportIdMap;
	}
	
	public boolean getAreTherePolicyBasedInstallations()
	{
		return areTherePolicyBasedInstallations;
	}
	
	public void setAreTherePolicyBasedInstallations(boolean areTherePolicyBasedInstallations)
	{
		this.areTherePolicyBasedInstallations = areTherePolicyBasedInstallations;
	}
	
	public File getOldDbPath()
	{
		return oldDbPath;
	}
	
	public void setOldDbPath(File oldDbPath)
	{
		this.oldDbPath = oldDbPath;
	}
	
}
