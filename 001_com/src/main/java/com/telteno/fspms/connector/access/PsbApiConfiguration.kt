/*
 * Login settings; description shows the user name and API key but not the password.
 */
package com.telteno.fspms.connector.access

data class PsbApiConfiguration(val apiUrl: String, val apiKey: String, val userName: String, val password: String) {

    val description: String
        get() = "user name: '$userName', API key: '$apiKey'"
}
