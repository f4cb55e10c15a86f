/*
 * Builds the objects that read app and device details from an Android Context. The advertising and
 * Huawei repositories are created once, when the RepositoryDI is created. applicationRepository
 * and deviceRepository return a new wrapper on each call. Each wrapper only holds its readers; the
 * reads happen when their methods are called.
 */
package repository

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Size
import com.eltenix.huawei.HuaweiAdvertising

/**
 * Where DeviceInfoProvider reads the app and the device from.
 */
internal class RepositoryDI(private val context: Context) {
    /**
     * Shared by every user of this instance, unlike the per-call repositories below.
     */
    val advertisingRepository = AdvertisingRepository(context)
    val huaweiRepository = HuaweiRepository(context)

    fun applicationRepository() = ApplicationRepository(ApplicationInfo(context))

    fun deviceRepository() = DeviceRepository(DeviceInfo(context), SystemInfo())
}

internal class ApplicationRepository(val applicationInfo: ApplicationInfo)

internal class ApplicationInfo(val context: Context) {
    /**
     * Time of the first install in epoch milliseconds; it stays the same across updates of the
     * app.
     */
    fun installTime(): Long = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime

    /**
     * getInstallerPackageName is deprecated, hence the suppression. It can return null, for
     * example when no installer is recorded.
     */
    @Suppress("DEPRECATION")
    fun installer(): String? = context.packageManager.getInstallerPackageName(context.packageName)
}

internal class DeviceRepository(val deviceInfo: DeviceInfo, val systemInfo: SystemInfo)

internal class DeviceInfo(val context: Context) {
    /**
     * The Android id, "" when the device gives none.
     */
    @SuppressLint("HardwareIds")
    fun advertisingId(): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * Falls back to "" when the telephony service cast yields null or the operator name is null.
     */
    fun operator(): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperatorName ?: ""

    /**
     * Width by height in pixels, from the resources' display metrics.
     */
    fun screenSize(): Size = context.resources.displayMetrics.let { Size(it.widthPixels, it.heightPixels) }
}

internal class SystemInfo {
    /**
     * Build.MANUFACTURER, a constant of the running build.
     */
    fun loadVendor(): String = android.os.Build.MANUFACTURER
}

internal class AdvertisingRepository(val context: Context)

internal class HuaweiRepository(context: Context) {
    /**
     * Created as soon as this repository is, so building a RepositoryDI creates it too.
     */
    val huaweiAdvertising = HuaweiAdvertising(context)
}
