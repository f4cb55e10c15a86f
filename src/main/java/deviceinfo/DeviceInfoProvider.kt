/*
 * Gathers application, device, screen and advertising details from the repositories in
 * RepositoryDI and from platform APIs, and packs each group into its own result object. Each group
 * is a lazy property, so its data is read on first access and reused for the life of the provider
 * instance. Several lookups catch listed exceptions or null results and fall back to empty strings
 * instead of failing.
 */
package deviceinfo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.RemoteException
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import com.eltenix.analytics.BuildConfig
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.analytics.internal.platform.HuaweiTokenData
import com.eltenix.google.AdvertisingData
import com.eltenix.google.GoogleAdvertising
import device.BuildInfo
import repository.RepositoryDI
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

internal class DeviceInfoProvider(
    val repository: RepositoryDI,
) {
    val applicationData by lazy {
        val applicationInfo = repository.applicationRepository().applicationInfo

        // The versionName comes from the package manager for the app's own package, and a missing
        // package, an IllegalStateException or a null versionName all give an empty string.
        val version: String = try {
            applicationInfo.context.packageManager
                .getPackageInfo(applicationInfo.context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        } catch (e: IllegalStateException) {
            ""
        }
        val bundleIdentifier: String = applicationInfo.context.packageName
        val installTime = applicationInfo.installTime()
        val installer = applicationInfo.installer()
        val sdkVersion = BuildConfig.VERSION_NAME
        val sdkVersionNumber = 1L
        val sdkType = BuildConfig.ENGINE

        // The arguments are positional, so their order must match the ApplicationData constructor.
        ApplicationData(
            version,
            bundleIdentifier,
            installTime,
            installer,
            sdkVersion,
            sdkVersionNumber,
            sdkType
        )
    }

    val deviceConstants by lazy {
        val deviceRepository = repository.deviceRepository()
        val deviceInfo = deviceRepository.deviceInfo
        val advertisingId = deviceInfo.advertisingId()
        val os: String = Build.VERSION.RELEASE
        // A new random UUID is made here, so the value stays the same only within one provider
        // instance, because the lazy block runs once.
        val udid = UUID.randomUUID().toString()
        val isJailBreak = BuildInfo.isRooted()
        val language: String = Locale.getDefault().language

        // The MAC address can only be read with the ACCESS_WIFI_STATE permission
        val context = deviceInfo.context
        // Without the permission, mac stays an empty string.
        val wifiManager = if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        } else {
            null
        }
        val mac = if (wifiManager != null) {
            // Reading connectionInfo can throw RemoteException, and that case and a null
            // macAddress both give an empty string.
            try {
                wifiManager.connectionInfo.macAddress ?: ""
            } catch (e: RemoteException) {
                ""
            }
        } else {
            ""
        }

        deviceRepository.systemInfo.loadVendor()
        val vendor = Build.MANUFACTURER
        val model: String = Build.MODEL
        // The offset at the current instant includes any daylight-saving shift, and dividing
        // milliseconds by 1000 gives seconds, for example UTC+3 gives 10800000 / 1000 = 10800.
        val timeZone = TimeZone.getDefault().getOffset(Date().time) / 1000
        val platformName = "Android"
        val operator = deviceInfo.operator()
        val agent = try {
            // A null property or any of the three caught exceptions gives an empty agent.
            System.getProperty("http.agent") ?: ""
        } catch (e: SecurityException) {
            ""
        } catch (e: NullPointerException) {
            ""
        } catch (e: IllegalArgumentException) {
            ""
        }

        // The arguments are positional, with operator before platformName and timeZone before
        // agent, so their order must follow the DeviceConstants constructor.
        DeviceConstants(
            advertisingId,
            os,
            udid,
            isJailBreak,
            language,
            mac,
            vendor,
            model,
            operator,
            platformName,
            timeZone,
            agent
        )
    }

    val resolution by lazy {
        // Density times DENSITY_DEFAULT (160) gives dots per inch, for example density 2.75 gives
        // 440, and toInt truncates any fraction.
        val ratio = (repository.deviceRepository().deviceInfo.context.resources.displayMetrics.density * DisplayMetrics.DENSITY_DEFAULT).toInt()

        val deviceRepository = repository.deviceRepository()
        val screenSize = deviceRepository.deviceInfo.screenSize()
        // Dividing each side's pixel count by that axis's physical dpi gives its length in inches.
        val widthInches =
            screenSize.width.toDouble() / deviceRepository.deviceInfo.context.resources.displayMetrics.xdpi
        val heightInches =
            screenSize.height.toDouble() / deviceRepository.deviceInfo.context.resources.displayMetrics.ydpi
        // Screen diagonal in inches, rounded to two decimal places
        val precision = 10.0.pow(2)
        // For example, 1080 px at xdpi 400 gives 2.7 and 2340 px at ydpi 400 gives 5.85, so
        // sqrt(7.29 + 34.2225) ≈ 6.443, times 100 rounds to 644, giving 6.44.
        val sizeInches = (sqrt(heightInches.pow(2.0) + widthInches.pow(2.0)) * precision).roundToLong() / precision

        // The longer side always comes first whatever the orientation, so a 1080 by 2340 screen
        // becomes 2340x1080.
        val maxSide = Math.max(screenSize.width, screenSize.height)
        val minSide = Math.min(screenSize.width, screenSize.height)
        val screenResolution = "${maxSide}x$minSide"

        DeviceResolution(
            ratio,
            sizeInches,
            screenResolution
        )
    }

    val advertisingId by lazy {
        val advertisingRepository = repository.advertisingRepository
        val advertising = GoogleAdvertising(advertisingRepository.context).getAdvertisingId()

        // Each AdvertisingData case maps to the matching GoogleAdvertisingIdResult, which carries
        // either the token and the limit-ad-tracking flag or the exception message.
        when (advertising) {
            is AdvertisingData.GoogleAdvertisingId -> {
                GoogleAdvertisingIdResult.AdvertisingId(
                    advertising.token,
                    advertising.isLimitAdTrackingEnabled
                )
            }

            is AdvertisingData.ExceptionData -> {
                GoogleAdvertisingIdResult.ExceptionData(
                    advertising.message
                )
            }
        }
    }

    val huaweiToken by lazy {
        // The token fetch runs once, on first access, and its id, tracking flag and exception are
        // copied into HuaweiTokenData.
        val token = repository.huaweiRepository.huaweiAdvertising.getToken()

        HuaweiTokenData(
            token.tokenId,
            token.isLimitAdTrackingEnabled,
            token.exception
        )
    }
}
