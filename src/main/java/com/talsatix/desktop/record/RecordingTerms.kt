package com.talsatix.desktop.record

/** Version of the recording terms. */
const val RECORDING_TERMS_VERSION = 1
