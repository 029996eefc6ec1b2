/*
 * Names the odbcConnectorEnabled property for the @Conditional on DatabaseAdminUserCreator.
 */
package com.telteno.fspms.db.odbc

import com.telteno.commons.java.spring.context.BooleanSystemPropertyCondition

object OdbcCondition : BooleanSystemPropertyCondition("odbcConnectorEnabled")
