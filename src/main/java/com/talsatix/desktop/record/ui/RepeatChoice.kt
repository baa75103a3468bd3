/*
 * Four repeat options the record UI can offer: once, weekdays, weekly, custom.
 */
package com.talsatix.desktop.record.ui

enum class RepeatChoice { ONCE, WEEKDAYS, WEEKLY, CUSTOM }
