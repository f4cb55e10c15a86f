package device

import android.os.Build
import java.io.File

internal object BuildInfo {
    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    )

    /**
     * A device is taken as rooted when an su binary is in one of the usual paths or the build is
     * signed with test keys.
     */
    fun isRooted(): Boolean = Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
