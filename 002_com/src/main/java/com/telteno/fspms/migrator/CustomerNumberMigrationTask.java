/*
 * Copies the customer and installation identifiers from a legacy H2 database into the new
 * properties store. doMigrate finds the old database directory and loads a legacy H2 driver from a
 * jar resource that is first written to a temp file. It then opens one read-only connection, reads
 * both values from the metainfo table and saves them together through updatePmsProperties. A
 * runtime failure while connecting, querying or saving ends the task with a warning.
 */
package com.telteno.fspms.migrator;

import com.telteno.common.io.IOUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.db.DbOperations;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

final class CustomerNumberMigrationTask extends MigrationTaskBase {

	private final DbOperations dbOperations;

	CustomerNumberMigrationTask(MigrationTaskStatusObserver observer, DbOperations dbOperations) {
		super(ResourceUtils.getResourceString("name"), observer, false);
		this.dbOperations = dbOperations;
	}

	@Override
	protected void doMigrate() throws CommdirMigrateException, InterruptedException, MigrationWarningException {
		isCancelRequested();
		File oldDbPath = getCommDirData().getOldDbPath();
		// Without an old database directory there is nothing to copy, so the task is skipped.
		if (oldDbPath == null || !oldDbPath.exists()) {
			skip("");
		}

		MigrationTaskStatus status = getStatus();
		status.setVisible(true);
		updateStatus(status);

		// craft the JDBC URL used to connect to the old database

		try {
			// ACCESS_MODE_DATA=r opens the data read-only; for the directory /x/old the URL points
			// at /x/old/fspms.
			final String url = String.format("jdbc:h2v1_1:%1$s/fspms;ACCESS_MODE_DATA=r", oldDbPath.getAbsolutePath());
			SingleConnectionDataSource dataSource = loadOldH2Driver(url);
			isCancelRequested();

			JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
			// Spring's queryForObject throws a runtime exception when no row matches, which ends
			// in the warning path below.
			String customerNumber = jdbcTemplate.queryForObject("SELECT value FROM metainfo WHERE name=?", String.class, "fspms.customer.id");
			String installationId = jdbcTemplate.queryForObject("SELECT value FROM metainfo WHERE name=?", String.class, "fspms.installation.id");
			dataSource.destroy();

			Map<String, Object> pairsToSave = new HashMap<String, Object>();
			pairsToSave.put("fspms.customer.id", customerNumber);
			pairsToSave.put("fspms.installation.id", installationId);

			dbOperations.updatePmsProperties(pairsToSave);

		} catch (RuntimeException ex) {
			// loadOldH2Driver wraps its checked driver failures in RuntimeException, so those also
			// end here as a warning.
			exitWithWarning(ResourceUtils.getResourceString("warning"));
		}
	}

	private SingleConnectionDataSource loadOldH2Driver(String url) throws CommdirMigrateException {
		// With a null parent, this loader resolves classes only from the bootstrap loader and the
		// extracted jar, not from the application classpath.
		URLClassLoader urlClassLoader = new URLClassLoader(new URL[] {extractResource("h2mig_pagestore_addon.jar")}, null);
		try {
			Class<?> driverClass = Class.forName("org.h2.upgrade.v1_1.Driver", true, urlClassLoader);
			Driver driver = (Driver) driverClass.newInstance();
			// suppressClose true means JdbcTemplate's close calls leave this one connection open
			// until destroy is called.
			return new SingleConnectionDataSource(driver.connect(url, new Properties()), true);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

	}

	private URL extractResource(String resourceName) throws CommdirMigrateException {
		try {
			// The resource name becomes the temp file prefix, and a null suffix gives .tmp.
			File tempFile = File.createTempFile(resourceName, null);
			IOUtils.writeToFile(ResourceUtils.getResourceAsByteArray(resourceName), tempFile);
			tempFile.deleteOnExit();

			return tempFile.toURL();
		} catch (IOException e) {
			throw new CommdirMigrateException(e);
		}
	}

}
