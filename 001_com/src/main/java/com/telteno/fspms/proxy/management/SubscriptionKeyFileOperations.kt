/*
 * Reads the subscription key file in dataPath and deletes it.
 */
package com.telteno.fspms.proxy.management

import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.util.regex.Pattern

const val SUBSCRIPTION_KEY_FILE = "subscription.key"
/**
 * Matches five hyphen-separated groups of four word characters, with optional whitespace on either
 * side; for example, "  ABCD-1234-EFGH-5678-IJKL" followed by a newline yields group 1
 * "ABCD-1234-EFGH-5678-IJKL".
 */
const val REGEX_KEYCODE = """^\s*(\w{4}+(?:-\w{4}+){4}+)\s*$"""

class SubscriptionKeyFileOperations(val dataPath: String) {

    fun getKeyCode(): String =
        Paths.get(dataPath).resolve(SUBSCRIPTION_KEY_FILE).toFile()
            .takeIf { it.exists() }?.let { file ->
                FileInputStream(file).use { inputStream ->
                    val fileContent = inputStream.readBytes().toString(StandardCharsets.UTF_8)
                    // Content that does not match the pattern also ends in the
                    // IllegalStateException, with the same not-found message as a missing file.
                    pattern.matcher(fileContent).takeIf { it.matches() }?.let { it.group(1) }
                }
            } ?: throw IllegalStateException("Subscription file '${Paths.get(dataPath).resolve(SUBSCRIPTION_KEY_FILE)}' is not found")


    fun dropKeyFile(): Boolean = Paths.get(dataPath).resolve(SUBSCRIPTION_KEY_FILE).toFile().delete()

    companion object {
        val pattern: Pattern = Pattern.compile(REGEX_KEYCODE)
    }
}
