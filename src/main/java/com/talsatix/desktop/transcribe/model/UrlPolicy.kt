package com.talsatix.desktop.transcribe.model

import java.net.URI

/** Which addresses a URL may name. Checked on every redirect hop. */
fun interface UrlPolicy {
    fun allows(uri: URI): Boolean

    companion object {
        /** https, and a Hugging Face host. */
        val HUGGING_FACE = UrlPolicy { u ->
            val h = u.host?.lowercase() ?: return@UrlPolicy false
            // The leading dot matches subdomains only; a host like xhuggingface.co does not pass.
            u.scheme == "https" && (
                h == "huggingface.co" || h.endsWith(".huggingface.co") ||
                    h == "hf.co" || h.endsWith(".hf.co")
            )
        }
    }
}
