/*
 * Connects to the Play Install Referrer service and reports the outcome to a ReferrerCallback,
 * posting every callback through QueueManager.runIncoming. The client is built lazily on first
 * read of client, so whichever of connect or disconnect runs first creates it. connect starts the
 * connection. Its setup listener reads the referrer details on the incoming queue and maps the
 * response code to one callback method, with each callback posted as a further runIncoming task.
 * disconnect ends the connection only when the client reports it is ready.
 */
package referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.eltenix.analytics.internal.queue.QueueManager

internal class InstallReferrerManager(
    private val context: Context
) {

    /**
     * The builder runs once, on the first access to client; NONE adds no locking around that first
     * build.
     */
    private val clientLazy = lazy(LazyThreadSafetyMode.NONE) {
        InstallReferrerClient.newBuilder(context).build()
    }

    private val client: InstallReferrerClient?
        get() = clientLazy.value

    fun connect(referrerListener: ReferrerCallback) {
        client?.startConnection(object : InstallReferrerStateListener {

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Results are handed to the listener on the incoming queue.
                QueueManager.runIncoming {
                    try {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                // Reading installReferrer can throw RemoteException, which the
                                // catch below turns into onServiceUnavailable; a null result goes
                                // to onError instead.
                                client?.installReferrer?.let { referrerDetails ->
                                    val referrerUrl = referrerDetails.installReferrer
                                    // All four values are read here, before posting, so the posted
                                    // task passes values that were already fetched rather than
                                    // calling into the client again.
                                    val isInstantApp = referrerDetails.googlePlayInstantParam
                                    val appInstallTime = referrerDetails.installBeginTimestampSeconds
                                    val referrerClickTime = referrerDetails.referrerClickTimestampSeconds
                                    QueueManager.runIncoming {
                                        referrerListener.onReferrerData(
                                            installReferrer = referrerUrl,
                                            googlePlayInstantParam = isInstantApp,
                                            installBeginTimeStampSeconds = appInstallTime,
                                            referrerClickTimestampSeconds = referrerClickTime
                                        )
                                    }
                                } ?: QueueManager.runIncoming {
                                    referrerListener.onError()
                                }
                            }

                            // Only OK, FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE are matched,
                            // so any other code, such as DEVELOPER_ERROR, reaches no callback.
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> QueueManager.runIncoming {
                                referrerListener.onFeatureNotSupported()
                            }

                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> QueueManager.runIncoming {
                                referrerListener.onServiceUnavailable()
                            }
                        }
                    } catch (e: Exception) {
                        QueueManager.runIncoming {
                            referrerListener.onServiceUnavailable()
                        }
                    }
                }
            }

            // Called by the library when the service connection drops after setup; it is forwarded
            // unchanged as onDisconnected.
            override fun onInstallReferrerServiceDisconnected() {
                QueueManager.runIncoming {
                    referrerListener.onDisconnected()
                }
            }

        })
    }

    fun disconnect(referrerListener: ReferrerCallback) {
        val referrerClient = client
        // endConnection is skipped when the client never finished connecting, so calling this
        // before or without connect does nothing beyond building the client.
        if (referrerClient != null && referrerClient.isReady) {
            referrerClient.endConnection()
        }
    }

}
