/*
 * Fixed set of field-less constants, one per cause a recording can fail.
 */
package com.talsatix.desktop.record

/** Standard recording failure reasons. */
enum class RecReason {
    DRM_PROTECTED,
    NETWORK,
    CAP_REACHED,
    DISK_FULL,
    UNSUPPORTED,
    OPTED_OUT,
    APP_NOT_RUNNING,
    ASLEEP,
    STATION_UNAVAILABLE,
    CONCURRENCY_LIMIT,
}
