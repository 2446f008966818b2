/*
 * Writes a timestamped text diagnostic report plus a JSON sidecar of the payload, then prunes
 * older reports in the reports directory, and returns the new text file.
 */
package io.nekohasekai.sagernet.ui

import java.io.File

import org.json.JSONObject

internal fun FunmegoNewService.writeDiagnosticReport(text: String, payload: JSONObject): File {
    val directory = reportsDir()
    val textFile = File(directory, "FunMeGo-diagnostics-${System.currentTimeMillis()}.txt")
    textFile.writeText(text)
    val jsonFile = File("${textFile.path}.json")
    // Parses a copy so that removing the text field leaves the caller's payload untouched; that
    // text already lives in the .txt file.
    jsonFile.writeText(JSONObject(payload.toString()).apply { remove("text") }.toString())
    // Keep the six newest older reports, delete the rest together with their JSON files.
    directory.listFiles()
        ?.filter { it.isFile && it.name.endsWith(".txt") && it != textFile }
        ?.sortedWith(NewestFirstComparator())
        ?.drop(6)
        ?.forEach { oldText ->
            File("${oldText.path}.json").delete()
            oldText.delete()
        }
    return textFile
}
