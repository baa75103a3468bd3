/*
 * Lists the repeat modes a schedule draft can pick from.
 */
package com.talsatix.desktop.record

enum class Repeat { ONCE, WEEKDAYS, WEEKLY, DAYS }
