/*
 * Declares three sort orders: custom, newest first and oldest first.
 */
package com.fenmerel.app.notification

enum class SortMode {
    CUSTOM,
    NEWEST,
    OLDEST,
}
