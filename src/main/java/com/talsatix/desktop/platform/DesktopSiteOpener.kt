package com.talsatix.desktop.platform

import com.talsatix.desktop.auth.BrowserOpener
import com.talsatix.desktop.auth.SystemBrowserOpener
import com.talsatix.shared.nav.siteLocaleFor
import com.talsatix.shared.nav.siteUrl
import com.talsatix.ui.platform.SiteOpener
import java.net.URI
import java.util.Locale

/**
 * Desktop implementation of the shared UI's [SiteOpener]: opens TALSATIX
 * pages in the system browser, localized to the UI locale via the shared
 * site-URL helper.
 *
 * The browser open runs through [launch], by default on a daemon background
 * thread.
 */
class DesktopSiteOpener(
    /** BCP-47 UI locale. */
    private val uiLocale: String,
    private val browser: BrowserOpener = SystemBrowserOpener(),
    private val launch: (Runnable) -> Unit = { r ->
        Thread(r, "oc-site-open").apply { isDaemon = true }.start()
    },
) : SiteOpener {

    override fun open(path: String): Boolean {
        // A rejected path returns false without launching anything; true only means the open was
        // scheduled.
        val url = urlFor(path) ?: return false
        launch(Runnable { browser.open(url) })
        return true
    }

    /**
     * Opens an absolute http(s) [url] in the system browser on the same
     * background launcher as [open]. [external] is not used here.
     */
    override fun openUrl(url: String, external: Boolean): Boolean {
        // Reject ISO control characters, backslashes and spaces.
        if (url.any { Character.isISOControl(it) || it == '\\' || it == ' ' }) return false
        val uri = try {
            URI(url)
        } catch (t: Throwable) {
            return false
        }
        if ((uri.scheme != "https" && uri.scheme != "http") || uri.host.isNullOrEmpty() || uri.userInfo != null) return false
        launch(Runnable { browser.open(url) })
        return true
    }

    /**
     * Hands a `mailto:?…` [url] (no recipient) to the browser opener.
     */
    fun openMail(url: String): Boolean {
        // Only the recipient-less `mailto:?` shape is forwarded.
        if (!url.startsWith("mailto:?")) return false
        // Same control-char/backslash/space gate as urlFor/openUrl.
        if (url.any { Character.isISOControl(it) || it == '\\' || it == ' ' }) return false
        // The URL must parse before it is handed on.
        try {
            URI(url)
        } catch (t: Throwable) {
            return false
        }
        launch(Runnable { browser.open(url) })
        return true
    }

    internal fun urlFor(path: String): String? {
        // Relative TALSATIX paths only — never a fully-qualified or
        // protocol-relative URL.
        if (!path.startsWith("/") || path.startsWith("//")) return null
        // Reject ISO control characters, backslashes and spaces.
        if (path.any { c -> Character.isISOControl(c) || c == '\\' || c == ' ' }) return null
        // Only the language subtag picks the site locale; "es-CL" and "es-ES" both give "es".
        val language = Locale.forLanguageTag(uiLocale).language // "es-CL" → "es"
        val url = siteUrl(path, siteLocaleFor(language))
        // The final string must be https://talsatix.com/... — nothing else;
        // a parse failure rejects the URL.
        val uri = try {
            URI(url)
        } catch (t: Throwable) {
            return null
        }
        // The built URL is checked again, so the helper's output must also be https on
        // talsatix.com.
        if (uri.scheme != "https" || uri.host != "talsatix.com" || uri.userInfo != null) return null
        if (!url.startsWith("https://talsatix.com/")) return null
        return url
    }
}
