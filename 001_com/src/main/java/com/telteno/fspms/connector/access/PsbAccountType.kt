/*
 * Account kinds, matched against the login reply's accountType text after it is uppercased.
 */
package com.telteno.fspms.connector.access

enum class PsbAccountType {
    SOP,
    SEP,
    COMPANY
}
