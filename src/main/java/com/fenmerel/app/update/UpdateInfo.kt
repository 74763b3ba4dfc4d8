package com.fenmerel.app.update

/**
 * Result of one update check. [isNewer] is true only when the server's build is newer than the
 * running one; a failed or unreachable check gives [NONE].
 */
data class UpdateInfo(
    val isNewer: Boolean,
    val versionName: String = "",
    val downloadUrl: String = "",
) {
    companion object {
        val NONE = UpdateInfo(isNewer = false)
    }
}
