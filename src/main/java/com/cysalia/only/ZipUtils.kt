/*
 * A stateless helper that streams files from disk into one zip archive. The save menu's download
 * shares this archive, and its entries read back as save/file1.rpgsave and RPG_Save/file1.rpgsave.
 */
package com.cysalia.only

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtils {
    /**
     * Writes every file under each source folder into zipFile, each entry under its folder's own
     * name, so that the same save in two folders does not clash. A missing source is skipped.
     */
    fun zipMultipleSources(sources: List<File>, zipFile: File) {
        // Closing through use also writes the archive's central directory. Without that step the
        // zip could not be read back.
        ZipOutputStream(FileOutputStream(zipFile)).use { zip ->
            sources.filter { it.exists() }.forEach { source ->
                source.walkTopDown().filter { it.isFile }.forEach { file ->
                    zip.putNextEntry(ZipEntry("${source.name}/${file.relativeTo(source).path}"))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
    }
}
