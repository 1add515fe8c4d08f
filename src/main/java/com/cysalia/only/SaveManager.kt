/*
 * Lets the player import one .rpgsave file into the game running in the WebView, and export the
 * saves as a zip that can be shared. An import first copies the picked file into the app's private
 * game/save folder. It then writes the file's text into the page's localStorage and reloads the
 * WebView. Last, it places a copy under Documents/RPG_Save, by direct file copy below Android Q
 * and through MediaStore from Q on. Both menu actions go through checkStoragePermission first. The
 * three launchers are registered when the object is constructed, which registerForActivityResult
 * requires to happen before the activity is started.
 */
package com.cysalia.only

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class SaveManager(
    private val activity: AppCompatActivity,
    private val webView: WebView,
    private val packageName: String
) {
    /**
     * A cancelled pick or a result with no data URI does nothing. The extension check is
     * case-sensitive, so "SAVE.RPGSAVE" is rejected.
     */
    private val importSaveLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == AppCompatActivity.RESULT_OK) {
                result.data?.data?.let { uri ->
                    val fileName = getFileNameFromUri(uri)
                    if (fileName.endsWith(".rpgsave")) {
                        saveFileToBothLocations(uri, fileName)
                    } else {
                        showToast("Chỉ chấp nhận file có đuôi .rpgsave")
                    }
                }
            }
        }

    /**
     * This runs only after the permission dialog, which is shown only below Android Q. If the
     * permission is refused, no zip is made.
     */
    private val storagePermissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                downloadSaveFolder()
            } else {
                showToast("Cần quyền truy cập bộ nhớ để tải file")
            }
        }

    // The import goes on either way: only its Documents copy below Android Q needs the permission.
    private val importPermissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { importSaveFile() }

    /**
     * The index of each entry in options is the "which" value that the when block below matches.
     */
    fun showSaveMenu() {
        val options = arrayOf("Import File", "Download File")
        AlertDialog.Builder(activity)
            .setTitle("Save Menu")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> checkStoragePermission(importPermissionLauncher, ::importSaveFile)
                    1 -> checkStoragePermission(storagePermissionLauncher, ::downloadSaveFolder)
                }
            }
            .show()
    }

    private fun importSaveFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        importSaveLauncher.launch(Intent.createChooser(intent, "Chọn file save (.rpgsave)"))
    }

    /**
     * The order matters: the private copy is written first, and its text is what goes into
     * localStorage. Any exception, including one thrown after the game save has already been
     * updated, ends in a single error toast.
     */
    private fun saveFileToBothLocations(uri: Uri, fileName: String) {
        try {
            val gameSaveDir = File(activity.filesDir, "game/save").apply { mkdirs() }
            val externalSaveDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "RPG_Save"
            ).apply { mkdirs() }

            val gameSaveFile = File(gameSaveDir, fileName)
            val externalSaveFile = File(externalSaveDir, fileName)

            // The content is streamed into the private file and then read back from that file as
            // text. A null stream from the resolver becomes an IOException, so nothing further is
            // done.
            val saveContent = activity.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(gameSaveFile).use { output ->
                    input.copyTo(output)
                }
                gameSaveFile.readText()
            } ?: throw IOException("Không thể đọc file save")

            updateGameSaveInLocalStorage(fileName, saveContent)
            refreshWebView()

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // An old copy that cannot be deleted stops the import here. By this point the
                // private file and localStorage have already changed.
                if (externalSaveFile.exists() && !externalSaveFile.delete()) {
                    throw IOException("Không thể xóa file cũ tại ${externalSaveFile.path}")
                }
                gameSaveFile.copyTo(externalSaveFile, overwrite = true)
            } else {
                // Scoped storage: write the copy through MediaStore instead of direct file access
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOCUMENTS}/RPG_Save")
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                }
                // A null row URI from insert becomes an IOException. A null output stream is
                // skipped without an error.
                activity.contentResolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), contentValues)?.let { uri ->
                    activity.contentResolver.openOutputStream(uri)?.use { output ->
                        FileInputStream(gameSaveFile).use { input ->
                            input.copyTo(output)
                        }
                    }
                } ?: throw IOException("Không thể tạo file trong Documents")
            }
            showToast("File save đã được cập nhật thành công!")
        } catch (e: Exception) {
            showToast("Lỗi khi nhập file save: ${e.message}")
        }
    }

    private fun updateGameSaveInLocalStorage(fileName: String, saveContent: String) {
        // Map the imported file name to the game's localStorage slot key
        val saveKey = when {
            fileName.contains("savefile", ignoreCase = true) -> "RPG File1"
            fileName.contains("file2", ignoreCase = true) -> "RPG File2"
            fileName.contains("file3", ignoreCase = true) -> "RPG File3"
            else -> "RPG File1"
        }

        // Escape the content so it fits inside a single-quoted JS string literal
        val escapedContent = saveContent.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
            .replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        // Storage._loadValues is called only when the page defines it, and otherwise only the
        // localStorage entry changes.
        val jsCode = """
            (function() {
                try {
                    localStorage.setItem('$saveKey', '$escapedContent');
                    if (typeof Storage !== 'undefined' && Storage._loadValues) {
                        Storage._loadValues();
                    }
                    return 'success';
                } catch (e) {
                    return 'error: ' + e.message;
                }
            })();
        """.trimIndent()

        // The callback gets the script's return value JSON-encoded, for example "\"success\"",
        // which is why this uses a substring check instead of equality.
        webView.evaluateJavascript(jsCode) { result ->
            if (result?.contains("success") == true) {
                showToast("Đã cập nhật save vào trò chơi")
            } else {
                showToast("Không thể cập nhật save vào trò chơi: $result")
            }
        }
    }

    private fun refreshWebView() {
        webView.reload()
    }

    /**
     * The launcher passed in decides what runs once the permission dialog is answered. When the
     * permission is already granted, proceed runs at once.
     */
    private fun checkStoragePermission(launcher: ActivityResultLauncher<String>, proceed: () -> Unit) {
        // WRITE_EXTERNAL_STORAGE is requested only below Android Q. From Q on, the import or
        // download goes ahead without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            when (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PackageManager.PERMISSION_GRANTED -> proceed()
                else -> launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else {
            proceed()
        }
    }

    private fun downloadSaveFolder() {
        val gameSaveFolder = File(activity.filesDir, "game/save")
        val externalSaveFolder = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            "RPG_Save"
        )

        // The zip is attempted as soon as at least one of the two folders exists.
        val sources = listOf(gameSaveFolder, externalSaveFolder)
        if (sources.none { it.exists() }) {
            showToast("Không có file save nào để tải xuống!")
            return
        }

        // The archive always uses this one fixed name in the app-specific external files folder.
        val zipFile = File(activity.getExternalFilesDir(null), "save_backup.zip")
        try {
            ZipUtils.zipMultipleSources(sources, zipFile)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(activity, "$packageName.provider", zipFile)
                )
                // Without this flag, the app picked in the chooser could not read the shared URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(intent, "Tải xuống file save"))
            showToast("File save đã được nén và sẵn sàng tải xuống")
        } catch (e: IOException) {
            showToast("Lỗi khi tải xuống file save: ${e.message}")
        }
    }

    /**
     * File(it).name keeps only the last path segment of the display name. With a null cursor or a
     * null name, the result is "savefile.rpgsave", which passes the extension check and maps to
     * "RPG File1".
     */
    private fun getFileNameFromUri(uri: Uri): String {
        return activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            cursor.moveToFirst()
            cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                ?.let { File(it).name }
        } ?: "savefile.rpgsave"
    }

    private fun showToast(message: String) {
        // Posting the toast to the UI thread lets showToast be called from any thread.
        activity.runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
