package cz.dorvezo.util

import cz.dorvezo.ali.Xml
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads an XML document of the provider (such as the list of provider accounts), sent with the app's user agent.
 */
class ProviderContentDownloader(private val url: String, private val userAgent: String?) {

    /** @return the root element, or null when the download fails or the document is not valid XML */
    fun downloadXml(): Xml? = try {
        (URL(url).openConnection() as HttpURLConnection).run {
            userAgent?.let { setRequestProperty("User-Agent", it) }
            try {
                if (responseCode == HttpURLConnection.HTTP_OK) Xml.parse(inputStream) else null
            } finally {
                disconnect()
            }
        }
    } catch (e: IOException) {
        null
    }
}
