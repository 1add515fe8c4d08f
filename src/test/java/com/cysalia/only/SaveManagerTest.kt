/*
 * Drives save import and download end to end through the activity's save button. An import needs
 * menu item 0 first and then a picker result, served from a fake content provider, so pick must
 * follow chooseInSaveMenu. Results are read from Robolectric shadows: started intents, the
 * WebView's last script and reload count, content-resolver inserts and toasts. Files on disk are
 * checked as well. The two folders, gameSave and externalSave, are where imports land and what a
 * download zips.
 */
package com.cysalia.only

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SaveManagerTest {
    /** Serves a picked file: its display name from query, its bytes from openFile. */
    class PickedFileProvider : ContentProvider() {
        /**
         * pick sets this before it delivers the result. query and openFile both read it, so a
         * result delivered first would throw because the property is not initialised.
         */
        lateinit var file: File
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(file.name)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)!!
    private val picked = Robolectric.setupContentProvider(PickedFileProvider::class.java, "picked")
    private val gameSave = File(activity.filesDir, "game/save")
    /**
     * From Android Q on, the tests expect a MediaStore insert for Documents instead of a write
     * here. Below Q the file is written straight into this folder.
     */
    private val externalSave = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RPG_Save")

    private fun chooseInSaveMenu(item: Int) {
        activity.findViewById<Button>(R.id.btn_save)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
    }

    private fun import(name: String, text: String) {
        chooseInSaveMenu(0)
        pick(name, text)
    }

    private fun pick(name: String, text: String) {
        picked.file = File(activity.cacheDir, name).apply { writeText(text) }
        // Takes the launched request off the queue. The picker is wrapped in a chooser, so the
        // GET_CONTENT intent is found under EXTRA_INTENT.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // Acts as if the user picked the file: RESULT_OK, with the provider URI as the data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/1")))
    }

    @Test
    fun importCopiesTheSaveInjectsItIntoLocalStorageAndReloads() {
        // The text holds double and single quotes, a backslash and a newline, so the test can
        // check how the script escapes them.
        val text = "{\"a\":'it's'}\\\nend"
        import("file2.rpgsave", text)
        assertEquals(text, File(gameSave, "file2.rpgsave").readText())
        // Worked case: each ' becomes \', the backslash becomes \\ and the newline becomes \n,
        // while double quotes stay as they are. file2 gives the slot RPG File2.
        assertEquals(
            "localStorage.setItem('RPG File2', '{\"a\":\\'it\\'s\\'}\\\\\\nend');",
            shadowOf(webView).lastEvaluatedJavascript.lines().single { "setItem" in it }.trim()
        )
        assertEquals(1, shadowOf(webView).reloadInvocations)
        val insertStatement = shadowOf(activity.contentResolver).insertStatements.single()
        // From Q on, the Documents copy goes through MediaStore as one insert into the external
        // Files collection with a relative path.
        assertEquals(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), insertStatement.uri)
        val insert = insertStatement.contentValues
        assertEquals("Documents/RPG_Save", insert.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("file2.rpgsave", insert.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("File save đã được cập nhật thành công!", ShadowToast.getTextOfLatestToast())
        // The first toast follows the copy. The second comes only after the injected script's
        // callback reports "success", given here as the JSON-quoted string that evaluateJavascript
        // returns.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"success\"")
        assertEquals("Đã cập nhật save vào trò chơi", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importBelowAndroidQAsksForTheStoragePermissionThenCopiesToDocuments() {
        // Forces SDK_INT to P so the code takes the pre-Q branch, which asks for
        // WRITE_EXTERNAL_STORAGE before opening the picker.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        chooseInSaveMenu(0)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The picker only opens after the grant, so pick then finds it as the next started
        // request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        pick("file3.rpgsave", "x")
        assertEquals("x", File(externalSave, "file3.rpgsave").readText())
        assertEquals("File save đã được cập nhật thành công!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importRefusesANameNotEndingInRpgsave() {
        import("save.txt", "x")
        assertEquals("Chỉ chấp nhận file có đuôi .rpgsave", ShadowToast.getTextOfLatestToast())
        // A rejected name copies nothing and runs no script.
        assertFalse(gameSave.exists())
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun importMapsNamesToSlotsFirstMatchWinning() {
        // savefile2.rpgsave goes to RPG File1 even though it contains file2, because the first
        // match wins. hero.rpgsave has no number and also gets RPG File1.
        for ((name, slot) in listOf("savefile2.rpgsave" to "RPG File1", "file3.rpgsave" to "RPG File3", "hero.rpgsave" to "RPG File1")) {
            import(name, "x")
            assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("localStorage.setItem('$slot', 'x')"))
        }
    }

    @Test
    fun downloadWithNoSaveFolderSaysThereIsNothing() {
        chooseInSaveMenu(1)
        assertEquals("Không có file save nào để tải xuống!", ShadowToast.getTextOfLatestToast())
        // With neither folder present, only a toast is shown and no activity starts.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun downloadSharesAZipOfBothSaveFoldersThroughTheFileProvider() {
        File(gameSave.apply { mkdirs() }, "file1.rpgsave").writeText("game")
        File(externalSave.apply { mkdirs() }, "file1.rpgsave").writeText("documents")
        chooseInSaveMenu(1)
        // The share intent is wrapped in a chooser, and the zip travels as EXTRA_STREAM.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.cysalia.only.provider", "${uri.scheme}://${uri.authority}")
        val entries = ZipInputStream(activity.contentResolver.openInputStream(uri)).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
        // Both folders hold a file1.rpgsave, and prefixing each entry with its folder name keeps
        // the two apart.
        assertEquals(mapOf("save/file1.rpgsave" to "game", "RPG_Save/file1.rpgsave" to "documents"), entries)
        assertEquals("File save đã được nén và sẵn sàng tải xuống", ShadowToast.getTextOfLatestToast())
    }
}
