/*
 * Builds a link preview for a URL by downloading the page with Jsoup and reading its Open Graph
 * meta tags, then filling any gaps from Twitter card tags. Values collect in a map keyed by title,
 * description, image, site_name and url, which is then turned into a UrlInfo. If the fetch throws
 * an IOException, the UrlInfo holding only the given url is returned.
 */
package com.seltafen.fitness.modules.chat.legacy.utils

import android.os.Build
import com.seltafen.fitness.modules.chat.legacy.local.UrlInfo
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.select.Elements
import java.io.IOException
import java.util.Hashtable

private suspend fun fetchUrlInfo(url: String): UrlInfo {
    // Fallback result, returned unchanged when the download fails.
    var urlInfo = UrlInfo(url)
    // Any url starting with an http or https scheme is used as is. Otherwise https is added from
    // Android P on, where cleartext HTTP is blocked by default.
    val fetchUrl: String = if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
        url
    } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) "https://$url" else "http://$url"
    }
    val meta = Hashtable<String, String>()
    try {
        val doc: Document =
            Jsoup.connect(fetchUrl).followRedirects(true).timeout(WebUtils.TIMEOUT_MILLIS).get()
        // The Open Graph pass runs first, so its values take priority. A repeated og tag of the
        // same property overwrites the earlier one.
        var ogTags: Elements = doc.select("meta[property^=og:]")
        for (tag in ogTags) {
            when (tag.attr("property")) {
                "og:title" -> {
                    meta["title"] = tag.attr("content")
                }
                "og:description" -> {
                    meta["description"] = tag.attr("content")
                }
                "og:image" -> {
                    meta["image"] = tag.attr("content")
                }
                "og:site_name" -> {
                    meta["site_name"] = tag.attr("content")
                }
                "og:url" -> {
                    meta["url"] = tag.attr("content")
                }
            }
        }
        // Twitter tags may carry their key in either the property or the name attribute. Each one
        // only fills a key that the Open Graph pass left unset.
        ogTags = doc.select("meta[property^=twitter:], meta[name^=twitter:]")
        for (tag in ogTags) {
            val property = tag.attr("property").ifEmpty { tag.attr("name") }
            if ("twitter:image" == property) {
                if (!meta.containsKey("image")) {
                    meta["image"] = tag.attr("content")
                }
            } else if ("twitter:description" == property) {
                if (!meta.containsKey("description")) {
                    meta["description"] = tag.attr("content")
                }
            } else if ("twitter:title" == property) {
                if (!meta.containsKey("title")) {
                    meta["title"] = tag.attr("content")
                }
            } else if ("twitter:site" == property) {
                if (!meta.containsKey("site_name")) {
                    meta["site_name"] = tag.attr("content")
                }
            } else if ("twitter:url" == property) {
                if (!meta.containsKey("url")) {
                    meta["url"] = tag.attr("content")
                }
            }
        }

        // less accurate but maybe necessary
        if (!meta.containsKey("site_name") && meta["title"] != null) {
            meta["site_name"] = meta["title"]!!
        }
        if (!meta.containsKey("url")) {
            // With neither og:url nor twitter:url present, the address actually requested,
            // including any added scheme, is used.
            meta["url"] = fetchUrl
        }
        if (meta["image"] != null) {
            if (meta["image"]!!.startsWith("//")) {
                meta["image"] = (if (doc.location().startsWith("https:", ignoreCase = true)) "https:" else "http:") + meta["image"]
            }
        }
        if (meta["url"] != null) {
            if (meta["url"]!!.startsWith("//")) {
                // Unlike the image, a protocol-relative url always gets "http:" whatever the page
                // scheme is.
                meta["url"] = "http:" + meta["url"]
            }
        }
        // The first argument is the requested address. Any key never found is passed as null.
        urlInfo = UrlInfo(
            fetchUrl,
            meta["site_name"],
            meta["title"],
            meta["description"],
            meta["image"]
        )
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return urlInfo
}
