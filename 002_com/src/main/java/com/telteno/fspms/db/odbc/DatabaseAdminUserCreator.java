package com.telteno.fspms.db.odbc;

import com.telteno.common.lang.AssertUtils;
import com.telteno.fspms.db.DbOperations;

public class DatabaseAdminUserCreator {
  
  /**
   * The constructor itself runs the statement; the instance keeps no state. IF NOT EXISTS leaves
   * an existing user and its password unchanged.
   */
  public DatabaseAdminUserCreator(DbOperations dbOperations, String userName, String password) {
    AssertUtils.checkParamIsNotNull(dbOperations);
    AssertUtils.checkParamIsNotNull(userName);
    AssertUtils.checkParamIsNotNull(password);
    
    // single quotes in the password are doubled so it stays one SQL string literal
    dbOperations.update("CREATE USER IF NOT EXISTS " + userName + " PASSWORD '" + password.replace("'", "''") + "' ADMIN");
  }
}
