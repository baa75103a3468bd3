/*
 * Pins down which raw strings parseSafeMediaUrl accepts as media URLs and which UrlRejection
 * reason each refused one gets. The helpers cast the result to the expected variant, so getting
 * the other variant fails with a cast exception.
 */
package com.talsatix.shared.player

import kotlin.test.Test
import kotlin.test.assertEquals

class SafeMediaUrlTest {
    private fun ok(raw: String) = (parseSafeMediaUrl(raw) as SafeMediaUrlResult.Ok).url

    private fun refused(raw: String?, maxLen: Int = MAX_MEDIA_URL) =
        (parseSafeMediaUrl(raw, maxLen) as SafeMediaUrlResult.Rejected).reason

    @Test
    fun acceptsHttpAndHttpsStreams() {
        // Spaces are trimmed and the scheme is lowercased in href, while the host keeps its case
        // there and is lowercased only in the host field.
        val u = ok(" HTTPS://Radio.Example.org:8443/live.mp3?x=1 ")
        assertEquals("https://Radio.Example.org:8443/live.mp3?x=1", u.href)
        assertEquals(MediaUrlScheme.HTTPS, u.scheme)
        assertEquals("radio.example.org", u.host)
        assertEquals(MediaUrlScheme.HTTP, ok("http://localhost/a.m3u8").scheme)
        assertEquals("::1", ok("http://[::1]:8080/s").host)
    }

    @Test
    fun refusesWhatIsNotASafeMediaUrl() {
        assertEquals(UrlRejection.EMPTY, refused(null))
        assertEquals(UrlRejection.SCHEME, refused("file:///etc/passwd"))
        assertEquals(UrlRejection.MALFORMED, refused("a.example/x.mp3"))
        assertEquals(UrlRejection.MALFORMED, refused("https://a.example/x y.mp3"))
        assertEquals(UrlRejection.MALFORMED, refused("https://a.example:99999/x"))
        assertEquals(UrlRejection.CREDENTIALS, refused("https://user:pw@a.example/x"))
        assertEquals(UrlRejection.HOST, refused("https://a\$b.example/x"))
        assertEquals(UrlRejection.HOST, refused("http://[::1/x"))
    }

    @Test
    fun lengthLimitIsTheCallersChoice() {
        // This is longer than MAX_MEDIA_URL by the length of the prefix, so the default limit
        // refuses it while a caller's 8192 accepts it.
        val long = "https://a.example/" + "x".repeat(MAX_MEDIA_URL)
        assertEquals(UrlRejection.TOO_LONG, refused(long))
        assertEquals(long, (parseSafeMediaUrl(long, 8192) as SafeMediaUrlResult.Ok).url.href)
    }
}
