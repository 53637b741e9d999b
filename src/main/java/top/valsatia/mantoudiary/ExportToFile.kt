/*
 * Fetches the export JSON on the IO dispatcher, writes it to the app's external files directory
 * and shows the saved path in a toast.
 */
package top.valsatia.mantoudiary

import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.valsatia.mantoudiary.data.Api

suspend fun exportToFile(app: MantouApp) {
    try {
        val json = withContext(Dispatchers.IO) { Api.exportJson() }
        val f = File(app.getExternalFilesDir(null), "mantou-export.json")
        f.writeText(json)
        Toast.makeText(app, "已导出到 ${f.absolutePath}", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
    }
}
