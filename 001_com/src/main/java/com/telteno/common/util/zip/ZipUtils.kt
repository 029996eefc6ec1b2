package com.telteno.common.util.zip

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * The file entries of a zip stream by name, in archive order; directories are left out. The stream
 * is read to the end of the archive but not closed.
 */
fun unzip(input: InputStream): MutableMap<String, ByteArray> {
    val entries = LinkedHashMap<String, ByteArray>()
    val zip = ZipInputStream(input)
    // Ends when nextEntry returns null. readBytes reads only to the end of the current entry.
    generateSequence { zip.nextEntry }
        .filterNot { it.isDirectory }
        .forEach { entries[it.name] = zip.readBytes() }
    return entries
}

/**
 * A zip archive of the given entries, in map order.
 */
fun zip(entries: Map<String, ByteArray>): ByteArray {
    val bytes = ByteArrayOutputStream()
    // Closing writes the zip's central directory, so the bytes are taken only after the use block.
    ZipOutputStream(bytes).use { zip ->
        entries.forEach { (name, content) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(content)
            zip.closeEntry()
        }
    }
    return bytes.toByteArray()
}
