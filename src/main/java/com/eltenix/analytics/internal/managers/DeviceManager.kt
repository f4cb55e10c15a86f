/*
 * Resolves and stores device identifiers for a project, using an advertising ID when one is usable
 * and a locally stored UUID otherwise. The advertising-ID source is fixed once at construction as
 * platformOwner: COPPA mode forces Other, and otherwise the presence of the Google or Huawei
 * integration class decides. initializeDeviceId and the advertisingId getter both branch on that
 * owner. initializeDeviceId, checkUnityCustomUUID and updateIdentifiersRepository rewrite
 * identifier rows matched by _id. The class also extracts a utm_content segment from the install
 * referrer and records the SDK version in tools storage so a version change can be detected.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.BuildConfig
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.ToolsKeys
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.analytics.internal.platform.IPlatform
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId
import database.DbValue
import org.json.JSONArray
import org.json.JSONObject
import referrer.ReferrerState
import referrer.ReferrerStateHandler

internal class DeviceManager(
    private val platform: IPlatform,
    private val identifiersRepository: IRepository,
    private val elteNixUuidRepository: IRepository,
    private val toolsStorage: IRepository,
    coppaCompliant: Boolean
) : IDeviceManager {

    /**
     * Evaluated during construction, and the branch order matters: COPPA mode wins even when the
     * Google class is present, and Google is chosen over Huawei when both are on the classpath.
     */
    private val platformOwner: DTDPlatformOwner = run {
        val googleClass = "com.eltenix.google.GoogleAdvertising"
        val huaweiClass = "com.eltenix.huawei.Huawei"
        // Used only in the error message below and chosen by BuildConfig.ENGINE.
        val integrationUrl = if (BuildConfig.ENGINE == "Unity") {
            "https://docs.analytics.example/integration/integration-of-sdk-v2/sdk-integration/unity"
        } else {
            "https://docs.analytics.example/integration/integration-of-sdk-v2/sdk-integration/android"
        }
        when {
            coppaCompliant -> DTDPlatformOwner.Other
            isClassPresent(googleClass) -> DTDPlatformOwner.Google
            isClassPresent(huaweiClass) -> DTDPlatformOwner.Huawei
            else -> {
                val message = "Missing dependency com.eltenix:android-google or com.eltenix:android-huawei.\n" +
                        "Possibly incorrect implementation of COPPA control.\n" +
                        "See documentation: $integrationUrl"
                // Outside COPPA mode there is no fallback to Other, so with neither integration
                // class present the DeviceManager constructor itself throws.
                throw Exception(message)
            }
        }
    }

    override fun initializeDeviceId(project: Project): DeviceIdentifiers {
        // Finds the stored row whose projectId equals project.idKey, or null for a project seen
        // for the first time.
        val deviceIdentifiers =
            identifiersRepository.getAll(DeviceIdentifiers.columnsTypes)
                .firstOrNull {
                    (it as DeviceIdentifiers).projectId == project.idKey
                } as DeviceIdentifiers?
        val deviceIdentifier = when (platformOwner) {
            DTDPlatformOwner.Google -> {
                when (val googleAdvertisingId = platform.getGoogleAdvertisingId()) {
                    is GoogleAdvertisingIdResult.AdvertisingId -> googleAdvertisingId.token
                    is GoogleAdvertisingIdResult.ExceptionData -> {
                        Logger.warning(googleAdvertisingId.message)
                        null
                    }
                }
            }
            DTDPlatformOwner.Huawei -> {
                val huaweiTokenData = platform.getHuaweiTokenData()
                val exception = huaweiTokenData.exception
                if (exception != null) Logger.warning(exception)
                huaweiTokenData.token
            }
            DTDPlatformOwner.Other -> null
        }.let {
            // A null or invalid token falls back to the stored UUID, which obtainElteNixUuid
            // creates on first use. In COPPA mode the device identifier is therefore always that
            // UUID.
            if (it == null || it.isInvalidAdvertisingId()) {
                obtainElteNixUuid()
            } else {
                it
            }
        }
        // First run for the project: a valid Google token "abc" gives deviceIdentifier "abc" and
        // uuid set to the stored UUID. On fallback both fields hold the same UUID, because the
        // second obtainElteNixUuid call reads back the row the first one inserted.
        return if (deviceIdentifiers == null) {
            DeviceIdentifiers(
                projectId = project.idKey,
                deviceIdentifier = deviceIdentifier,
                uuid = obtainElteNixUuid()
            ).also { identifiersRepository.insert(it) }
        } else {
            // When the identifier changes, the old value is kept in previousDeviceIdentifier. The
            // eltenixId fields and their timestamp are cleared before the row is rewritten by
            // _id.
            if (deviceIdentifiers.deviceIdentifier != deviceIdentifier) {
                // Captured before apply overwrites deviceIdentifier on the same object.
                val oldDeviceIdentifier = deviceIdentifiers.deviceIdentifier
                deviceIdentifiers.apply {
                    previousDeviceIdentifier = oldDeviceIdentifier
                    this.deviceIdentifier = deviceIdentifier
                    eltenixId = null
                    crossPlatformEltenixId = null
                    eltenixIdTimestamp = null
                }
                identifiersRepository.update(
                    listOf(EventParam("_id", DbValue.LongValue(deviceIdentifiers.idKey))),
                    deviceIdentifiers
                )
            }
            // The same instance is returned, modified in place when the identifier changed. An
            // unchanged row is not written.
            deviceIdentifiers
        }
    }

    /**
     * This acts only when the stored uuid is invalid and a UUID row exists. In that case the UUID
     * row is rewritten with eltenixUDID from deviceConstants. That value becomes both
     * deviceIdentifier and uuid, and the previous identifier and eltenixId fields are cleared.
     * Otherwise the identifiers are returned unchanged.
     */
    internal fun checkUnityCustomUUID(identifiers: DeviceIdentifiers): DeviceIdentifiers {
        // The stored uuid is only looked up when the current one is invalid
        val elteNixUuid: ElteNixUuid? =
            if (identifiers.uuid.isInvalidAdvertisingId()) {
                elteNixUuidRepository.getAll(ElteNixUuid.columnsTypes).firstOrNull() as ElteNixUuid?
            } else {
                null
            }
        return if (elteNixUuid != null) {
            // The temporary ElteNixUuid only carries the current eltenixUDID. The row that was
            // read keeps its idKey, so the update below rewrites that record rather than inserting
            // a new one.
            with(
                ElteNixUuid(
                    elteNixUUID = platform.deviceConstants.eltenixUDID
                )
            ) {
                elteNixUuid.elteNixUUID = this.elteNixUUID
                elteNixUuidRepository.update(
                    listOf(EventParam(field = "_id", value = DbValue.LongValue(elteNixUuid.idKey))),
                    elteNixUuid
                )
                identifiers.deviceIdentifier = this.elteNixUUID
                identifiers.uuid = this.elteNixUUID
                identifiers.previousDeviceIdentifier = null
                identifiers.eltenixId = null
                identifiers.crossPlatformEltenixId = null
                identifiers.eltenixIdTimestamp = null
                // Written back by the identifiers row's own _id, after the other fields were reset
                // to match the new UUID.
                identifiersRepository.update(
                    listOf(EventParam(field = "_id", value = DbValue.LongValue(identifiers.idKey))),
                    identifiers
                )
                identifiers
            }
        } else {
            identifiers
        }
    }

    override val appVersion: ApplicationData
        get() = platform.applicationData

    override val deviceConstants: DeviceConstants
        get() = platform.deviceConstants

    override val deviceResolution: DeviceResolution
        get() = platform.deviceResolution

    /**
     * Computed again on every read, so each access calls the platform's advertising-ID source.
     */
    override val advertisingId: AdvertisingIdResult
        get() = when (platformOwner) {
            DTDPlatformOwner.Google -> {
                when (val googleAdvertisingId = platform.getGoogleAdvertisingId()) {
                    is GoogleAdvertisingIdResult.AdvertisingId -> AdvertisingIdResult.AdvertisingId(
                        googleAdvertisingId.token,
                        googleAdvertisingId.isLimitAdTrackingEnabled
                    )

                    is GoogleAdvertisingIdResult.ExceptionData -> AdvertisingIdResult.ExceptionData(
                        googleAdvertisingId.message
                    )
                }
            }
            DTDPlatformOwner.Huawei -> {
                val huaweiTokenData = platform.getHuaweiTokenData()
                // The Huawei branch always wraps the token as AdvertisingId, including its
                // limit-ad-tracking flag.
                AdvertisingIdResult.AdvertisingId(
                    huaweiTokenData.token,
                    huaweiTokenData.isLimitAdTrackingEnabled
                )
            }
            // In COPPA mode no advertising ID is requested and the result is always ExceptionData.
            DTDPlatformOwner.Other -> AdvertisingIdResult.ExceptionData("")
        }

    override fun getReferrer(installReferrer: (String) -> Unit) {
        // The handler is called back by the platform, so installReferrer runs only later, and only
        // for a Data state that contains a utm_content segment.
        platform.getInstallReferrer(object : ReferrerStateHandler {
            override fun onReferrerState(referrerState: ReferrerState) {
                // Every state other than Data maps to null, and only the log line differs.
                val referrer = when (referrerState) {
                    is ReferrerState.Data -> referrerState.installReferrer.also {
                        Logger.info("[Referrer State] installReferrer is $it")
                    }
                    is ReferrerState.Disconnected -> {
                        Logger.warning("[Referrer State] receive state fail")
                        null
                    }
                    is ReferrerState.ServiceUnavailable -> {
                        Logger.warning("[Referrer State] bind not allowed")
                        null
                    }
                    is ReferrerState.Unavailable -> {
                        Logger.warning("[Referrer State] feature not supported")
                        null
                    }
                    is ReferrerState.FeatureNotSupported -> {
                        Logger.warning("[Referrer State] no install referrer implementation")
                        null
                    }
                    is ReferrerState.Unknown -> {
                        Logger.warning("[Referrer State] service disconnected")
                        null
                    }
                    is ReferrerState.DeveloperError -> {
                        Logger.warning("[Referrer State] service unavailable")
                        null
                    }
                }
                referrer?.let {
                    val utmContentField =
                        referrer.split("&").firstOrNull { it.contains("utm_content") }
                    val sourceFacebookEncryptedValue = utmContentField ?: run {
                        Logger.warning("[Referrer State] encrypted facebook referrer data is not found")
                        null
                    }
                    sourceFacebookEncryptedValue?.let { installReferrer(it) }
                }
            }

            override fun onReferrerStateClose(referrerState: ReferrerState) {
                // Closing the connection only logs and does not invoke installReferrer.
                Logger.info("[Referrer State] service connection ended")
            }
        })
    }

    override fun updateIdentifiersRepository(
        deviceIdentifiers: DeviceIdentifiers,
        project: Project
    ) {
        // Both projectId and _id are passed as match parameters, so the project's idKey and the
        // row's idKey must both agree with the stored record.
        identifiersRepository.update(
            listOf(
                EventParam("projectId", DbValue.LongValue(project.idKey)),
                EventParam("_id", DbValue.LongValue(deviceIdentifiers.idKey))
            ),
            deviceIdentifiers
        )
    }

    /**
     * Returns three states. null means no tools row existed and one was just created with the
     * current version. true means the stored version differed and has been replaced. false means
     * it is unchanged. For example, stored "2.1" and current "2.2" returns true and stores "2.2",
     * and the next call returns false.
     */
    override fun sdkVersionIsChanged(): Boolean? {
        val currentSdkVersion = platform.applicationData.sdkVersionName
        val tools = toolsStorage.getAll(SdkTools.columnsTypes).firstOrNull() as SdkTools?
        if (tools == null) {
            // The metadata is a JSON array holding one object keyed by ToolsKeys.SdkVersion.value,
            // for example [{"<key>":"2.2"}].
            val versionData = JSONObject().accumulate(ToolsKeys.SdkVersion.value, currentSdkVersion)
            val jsonArray = JSONArray().put(versionData).toString()
            toolsStorage.insert(SdkTools(metadata = jsonArray))
        } else {
            val oldVersion = tools.getMetadataByKey(ToolsKeys.SdkVersion)
            return if (oldVersion != currentSdkVersion) {
                tools.updateMetadataByKey(ToolsKeys.SdkVersion, currentSdkVersion)
                toolsStorage.update(
                    listOf(EventParam("_id", DbValue.LongValue(tools.idKey))),
                    tools
                )
                true
            } else {
                false
            }
        }
        return null
    }

    /**
     * Returns the owner fixed at construction; it never changes for this instance.
     */
    override fun getDeviseOwner(): DTDPlatformOwner = platformOwner

    private fun isClassPresent(className: String): Boolean {
        return try {
            // Class.forName loads and initializes the class. Only ClassNotFoundException counts as
            // absent, so any other loading error propagates out of the constructor.
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * At most one UUID row is created: the first call inserts eltenixUDID, and later calls return
     * the stored value.
     */
    private fun obtainElteNixUuid(): String? {
        val elteNixUUID = elteNixUuidRepository.getAll(ElteNixUuid.columnsTypes)
            .firstOrNull() as ElteNixUuid?
        return if (elteNixUUID == null) {
            with(
                ElteNixUuid(
                    elteNixUUID = platform.deviceConstants.eltenixUDID
                )
            ) {
                // The inserted value is returned directly, and later calls read it from the first
                // stored row.
                elteNixUuidRepository.insert(this)
                this.elteNixUUID
            }
        } else {
            elteNixUUID.elteNixUUID
        }
    }
}
