/*
 * Tracks H2 lock waits and session counts by advising H2 engine methods after they return
 * normally, keeping the results in static fields that the MXBean getters read. setWaitForLock
 * records or clears the table a session waits on, createSession and removeSession copy the
 * database's own session count, and getTablesWaitedFor turns the wait map into per-table counts as
 * JSON. Because the state is static, every instance of this class reads and writes the same data,
 * and reset clears it for all of them.
 */
package com.telteno.fspms.monitoring;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.google.gson.Gson;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.h2.engine.Database;
import org.h2.engine.Session;
import org.h2.table.Table;

/**
 * H2 - specific implementation of {@link DatabaseMonitor}.
 * <p/>
 * Works as aspect, advising the following classes:
 * <ul>
 *     <li>{@link org.h2.engine.Session}
 *     <li>{@link org.h2.engine.Database}
 * </ul>
 */
@Aspect
public class H2DatabaseMonitor implements DatabaseMonitor {

    /**
     * Maps sessionIds to tables for which these sessions are waiting.
     */
    private static final Map<Integer, String> lockedSessionIdToTableNameMap = new ConcurrentHashMap<Integer, String>(32);

    /**
     * # of connections to the database.
     */
    private static volatile int connectionCount = 0;

    /**
     * The connection count stays zero after this until the next session creation or removal copies
     * the database's count again.
     */
    public void reset() {
        lockedSessionIdToTableNameMap.clear();
        connectionCount = 0;
    }

    @Override
    public int getLockWaitCount() {
        // A session has at most one entry, keyed by its id, so the map size equals the number of
        // sessions currently waiting.
        return lockedSessionIdToTableNameMap.size();
    }

    @Override
    public int getConnectionCount() {
        return connectionCount;
    }

    @Override
    public String getTablesWaitedFor() {
        // Counts waits per lowercased table name in sorted order; for example, sessions 1 and 2
        // waiting on "USERS" and session 3 on "Roles" give {"roles":1,"users":2}, and an empty map
        // gives {}.
        final SortedMap<String, Integer> tableNameToLockCountMap = new TreeMap<String, Integer>();
        for (Map.Entry<Integer, String> entry : lockedSessionIdToTableNameMap.entrySet()) {
            final String tableName = StringUtils.toLowerCase(entry.getValue());
            final Integer lockCount = tableNameToLockCountMap.get(tableName);

            tableNameToLockCountMap.put(tableName,
                    lockCount==null ? IntegerUtils.asInteger(1) : IntegerUtils.asInteger(lockCount + 1));
        }
        return new Gson().toJson(tableNameToLockCountMap);
    }

    /**
     * A non-null table records or overwrites the session's wait; a null table means the wait
     * ended, so the entry is removed.
     */
    @AfterReturning("execution(* org.h2.engine.Session.setWaitForLock(..)) && this(session) && args(table)")
    public void setWaitForLock(final Session session, final Table table) {
        if (table != null) {
            lockedSessionIdToTableNameMap.put(IntegerUtils.asInteger(session.getId()), table.getName());
        } else {
            lockedSessionIdToTableNameMap.remove(IntegerUtils.asInteger(session.getId()));
        }
    }

    @AfterReturning("execution(* org.h2.engine.Database.createSession(..)) && this(database)")
    public void createSession(final Database database) {
        // The count is read from the database instead of being incremented here, so it cannot
        // drift from H2's own session count.
        connectionCount = database.getSessionCount();
    }

    @AfterReturning("execution(* org.h2.engine.Database.removeSession(..)) && this(database) && args(session)")
    public void removeSession(final Database database, final Session session) {
        // The wait entry is dropped first so that a closed session is no longer reported as
        // waiting.
        lockedSessionIdToTableNameMap.remove(IntegerUtils.asInteger(session.getId()));
        connectionCount = database.getSessionCount();
    }

}
