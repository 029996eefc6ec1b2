/*
 * Migrates import rules from autoreg-import-rules.xml in the domain tree root into the ImportRules
 * store, using ImportRuleLoader with the commdir's id-to-domain map.
 */
package com.telteno.fspms.migrator;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.domain.rule.ImportRule;
import com.telteno.fspms.api.domain.rule.ImportRules;

import java.io.File;
import java.util.List;

public final class ImportRulesMigrationTask extends MigrationTaskBase {

    private final ImportRules importRules;

    public ImportRulesMigrationTask(MigrationTaskStatusObserver statusObserver, ImportRules importRules) {
        super(ResourceUtils.getResourceString("name"), statusObserver);
        this.importRules = importRules;
    }

    @Override
    protected void doMigrate() throws CommdirMigrateException, InterruptedException, MigrationWarningException {
        String fileName = "autoreg-import-rules.xml";
        File rulesFile = new File(getCommDirData().getDomainTreeRoot(), fileName);
        // A missing file is not an error: the task logs this and returns without touching existing
        // rules.
        if (!rulesFile.exists()) {
            logger.info("There are no import rules to migrate, '{0}' does not exist",
                        rulesFile.getAbsolutePath());
            return;
        }

        try {
            logger.info("Migrating import rules from '{}'", rulesFile.getAbsolutePath());
            List<ImportRule> rules = new ImportRuleLoader(getCommDirData().getIdToDomainMap()).load(rulesFile);
            // Existing rules are cleaned before saving, even when the file yields no rules, so
            // that case leaves the store empty.
            importRules.clean();
            if ((rules != null) && (rules.size() > 0)) {
                importRules.saveImportRules(rules, false);
                logger.info("{} rules were migrated", IntegerUtils.asInteger(rules.size()));
            } else {
                logger.warn("There are no import rules to migrate");
            }
        } catch (RuntimeException ex) {
            // Runtime failures from loading or saving become a CommdirMigrateException that
            // carries only the message.
            throw new CommdirMigrateException(ex.getMessage());
        }
    }
}
