package com.talsatix.desktop.seal

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.platform.mac.CoreFoundation
import com.sun.jna.platform.mac.CoreFoundation.CFAllocatorRef
import com.sun.jna.platform.mac.CoreFoundation.CFDataRef
import com.sun.jna.platform.mac.CoreFoundation.CFIndex
import com.sun.jna.platform.mac.CoreFoundation.CFMutableDictionaryRef
import com.sun.jna.platform.mac.CoreFoundation.CFStringRef
import com.sun.jna.platform.mac.CoreFoundation.CFTypeRef
import com.sun.jna.ptr.PointerByReference

/**
 * Keychain access through **JNA**: loads Security.framework (and CoreFoundation, for the
 * `CFString`/`CFData`/`CFDictionary` plumbing) and drives `SecItem*` with generic-password items.
 *
 * `SecItem*` functions are bound through [SecurityNative]; the `kSec*`/`kCF*` globals are read via
 * [com.sun.jna.NativeLibrary.getGlobalVariableAddress].
 */
internal class JnaSecItem : SecItemApi {
    private val cf: CoreFoundation by lazy { CoreFoundation.INSTANCE }

    /** `SecItem*` by declared C signature; loaded once, on first use. */
    private val security: SecurityNative by lazy {
        // JNA extracts its native library under `jna.tmpdir`; require it to be set before the first load.
        check(System.getProperty("jna.tmpdir") != null) {
            "jna.tmpdir not set"
        }
        Native.load(SECURITY, SecurityNative::class.java)
    }

    /** `Security` as a symbol table for the `kSec*` globals. */
    private val securityLib: NativeLibrary by lazy { NativeLibrary.getInstance(SECURITY) }

    /** `CoreFoundation` as a symbol table for the `kCF*` globals. */
    private val cfLib: NativeLibrary by lazy { NativeLibrary.getInstance(COREFOUNDATION) }

    /** Reads a `kSec*` global pointer off the `Security` symbol table ([securityLib]). */
    private fun secConst(name: String): CFTypeRef = CFTypeRef(securityLib.getGlobalVariableAddress(name).getPointer(0))

    /** Reads a `kCF*` global pointer off the `CoreFoundation` symbol table ([cfLib]). */
    private fun cfConst(name: String): CFTypeRef = CFTypeRef(cfLib.getGlobalVariableAddress(name).getPointer(0))

    override fun find(service: String, account: String): KeychainLookup {
        val created = mutableListOf<CFTypeRef>()
        try {
            val query = identity(service, account, created)
            query.setValue(secConst("kSecReturnData"), cfConst("kCFBooleanTrue"))
            // One match at most, so the returned value is a single CFData rather than an array.
            query.setValue(secConst("kSecMatchLimit"), secConst("kSecMatchLimitOne"))
            val out = PointerByReference()
            val status = security.SecItemCopyMatching(query.pointer, out)
            return when {
                // errSecItemNotFound
                status == -25300 -> KeychainLookup.NotFound
                status != 0 -> KeychainLookup.Failed(status)
                else -> {
                    // A zero status with no returned data is reported the same as a missing item.
                    val data = out.value ?: return KeychainLookup.NotFound
                    val cfData = CFDataRef(data)
                    try {
                        val bytes = ByteArray(cf.CFDataGetLength(cfData).toInt())
                        cfData.bytePtr.read(0, bytes, 0, bytes.size)
                        KeychainLookup.Found(bytes)
                    } finally {
                        // SecItemCopyMatching hands back an owned CFData. It is released here,
                        // separately from the query objects, once its bytes are copied.
                        cf.CFRelease(cfData)
                    }
                }
            }
        } finally {
            createdReleaseAll(created)
        }
    }

    override fun add(service: String, account: String, label: String, secret: ByteArray): Int {
        val created = mutableListOf<CFTypeRef>()
        // The secret is copied into native memory for CFDataCreate; the buffer is zeroed afterwards.
        val buf = Memory(maxOf(secret.size, 1).toLong())
        return try {
            buf.write(0, secret, 0, secret.size)
            val query = identity(service, account, created)
            // The label is set only on add. It is not part of the identity, so find and delete
            // match regardless of it.
            query.setValue(secConst("kSecAttrLabel"), CFStringRef.createCFString(label).also { created.add(it) })
            val valueData =
                cf
                    .CFDataCreate(
                        CFAllocatorRef(),
                        buf,
                        CFIndex(secret.size.toLong()),
                    ).also { created.add(it) }
            query.setValue(secConst("kSecValueData"), valueData)
            // The OSStatus is returned, not thrown; 0 means success. An existing item with the
            // same service and account is not overwritten.
            security.SecItemAdd(query.pointer, null)
        } finally {
            createdReleaseAll(created)
            // Zeroing runs after the CF objects are released and also when creation or SecItemAdd
            // throws.
            buf.clear()
        }
    }

    override fun delete(service: String, account: String): Int {
        val created = mutableListOf<CFTypeRef>()
        return try {
            security.SecItemDelete(identity(service, account, created).pointer)
        } finally {
            createdReleaseAll(created)
        }
    }

    /**
     * Builds the mutable CFDictionary identity for one item:
     * `{ kSecClass: kSecClassGenericPassword, kSecAttrService, kSecAttrAccount }`, tracking every
     * created CF object in [created] for later release.
     */
    private fun identity(
        service: String,
        account: String,
        created: MutableList<CFTypeRef>,
    ): CFMutableDictionaryRef {
        val dict =
            track(
                cf.CFDictionaryCreateMutable(
                    CFAllocatorRef(),
                    CFIndex(0L),
                    cfLib.getGlobalVariableAddress("kCFTypeDictionaryKeyCallBacks"),
                    cfLib.getGlobalVariableAddress("kCFTypeDictionaryValueCallBacks"),
                ),
                created,
            )
        // Items are keyed by class, service and account; find, add and delete all build the same
        // identity.
        dict.setValue(secConst("kSecClass"), secConst("kSecClassGenericPassword"))
        dict.setValue(secConst("kSecAttrService"), CFStringRef.createCFString(service).let { track(it, created) })
        dict.setValue(secConst("kSecAttrAccount"), CFStringRef.createCFString(account).let { track(it, created) })
        return dict
    }

    private fun <T : CFTypeRef> track(
        ref: T,
        created: MutableList<CFTypeRef>,
    ): T = ref.also { created.add(it) }

    /** Releases every tracked CF ref in reverse creation order. */
    private fun createdReleaseAll(created: MutableList<CFTypeRef>) {
        // Objects are released newest first, so the dictionary goes last. Its retain callbacks
        // keep its values alive until then.
        for (ref in created.asReversed()) {
            cf.CFRelease(ref)
        }
    }

    companion object {
        const val SECURITY = "Security"
        const val COREFOUNDATION = "CoreFoundation"
    }
}
