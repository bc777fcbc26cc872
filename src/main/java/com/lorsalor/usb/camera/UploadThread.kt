/*
 * Sends a text dump to an HTTP endpoint with a PUT request on a background thread. It then reports
 * the outcome on the activity's UI thread, as a message built either from the response or from the
 * I/O error.
 */
package com.lorsalor.usb.camera

import dispatch.UiMessageRunnable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class UploadThread(
        val dumpText: String,
        val activity: AbsMainActivity,
) : Thread() {
    override fun run() {
        // The system property "ucv.uploadUrl" points the upload at another server (tests use a local one).
        val url = URL(System.getProperty("ucv.uploadUrl", "https://upload.example/php/dump.php"))
        val connection = url.openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.requestMethod = "PUT"
        val postData = dumpText.toByteArray(Charsets.UTF_8)
        // The length comes from the UTF-8 bytes, not the string's character count, so multi-byte
        // text is declared with its real size.
        connection.setRequestProperty("Content-Length", postData.size.toString())
        try {
            connection.connect()
            val outputStream = connection.outputStream
            outputStream.write(postData)
            outputStream.flush()
            val responseCode = connection.responseCode
            val message = if (responseCode == HttpURLConnection.HTTP_OK) {
                activity.getString(R.string.dump_upload_success)
            } else "Upload failed: $responseCode"
            // Any status other than 200 is reported with its numeric code instead of the success
            // string.
            activity.runOnUiThread(UiMessageRunnable(activity, 9, message))
        } catch (e: IOException) {
            activity.runOnUiThread(UiMessageRunnable(activity, 10, e))
        } finally {
            // Runs after both success and an I/O error, releasing the connection.
            connection.disconnect()
        }
    }
}
