package com.telteno.fspms.db.odbc

import com.telteno.fspms.db.DbOperations
import org.springframework.context.annotation.Conditional
import org.springframework.stereotype.Component

@Component
@Conditional(OdbcCondition::class)
class DatabaseAdminUserCreator(dbOperations: DbOperations) {

    /**
     * Runs once, when Spring builds this bean; IF NOT EXISTS lets restarts repeat it without error
     * against an existing user.
     */
    init {
        dbOperations.update("CREATE USER IF NOT EXISTS sa PASSWORD 'sa' ADMIN")
    }

}
