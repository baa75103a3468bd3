package com.talsatix.desktop.seal

/**
 * The secret store is unavailable.
 */
public class TransientKeyException : RuntimeException("secret store unavailable")
