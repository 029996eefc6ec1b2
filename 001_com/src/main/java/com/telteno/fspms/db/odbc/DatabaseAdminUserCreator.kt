package com.telteno.fspms.db.odbc

import com.telteno.fspms.db.DbOperations
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Conditional
import org.springframework.stereotype.Component

@Component
@Conditional(OdbcCondition::class)
class DatabaseAdminUserCreator(dbOperations: DbOperations,
        @Value("#{systemProperties ['odbcConnector.saPassword'] ?: 'sa'}") password: String) {

    /**
     * Runs once, when Spring builds this bean; IF NOT EXISTS lets restarts repeat it without error
     * against an existing user, whose password it leaves unchanged.
     */
    init {
        dbOperations.update("CREATE USER IF NOT EXISTS sa PASSWORD ? ADMIN", password)
    }

}
