package com.talsatix.shared.auth

/** A device token. Its text only comes out through [reveal], never through [toString]. */
class DeviceToken(private val secret: String) {
    fun reveal(): String = secret

    override fun equals(other: Any?): Boolean = other is DeviceToken && other.secret == secret

    override fun hashCode(): Int = secret.hashCode()

    override fun toString(): String = "DeviceToken(redacted)"
}
