package com.telteno.common.db.init.versioning;

import java.util.Set;

/**
 * Where a database records its schema version and the patches applied on top of it.
 */
public interface DbSchemaVersionState {

    /**
     * @return 0 when no version is recorded
     */
    int getDbVersion();

    void setDbVersion(int version);

    void registerPatch(int patch);

    void unregisterPatch(int patch);

    Set<Integer> getRegisteredPatches();
}
