/*
 * Wraps a cloud registration's status code with its result, and re-exports the SDK's status codes
 * under the names that callers compare against.
 */
package jh

import com.rsa.mfasecuridlib.MfaCloud
import com.rsa.mfasecuridlib.model.MfaStatus

/** How a registration with the cloud ended: the SDK's [status] (MfaCloud's codes) and its result. */
class MfaCloudRes<T>(val status: Int, val data: T) {
    companion object {
        /**
         * SUCCESS comes from MfaStatus, and the other codes come from MfaCloud.
         */
        const val SUCCESS = MfaStatus.SUCCESS
        const val ALREADY_EXISTS_IN_ANOTHER_AUTH = MfaCloud.ALREADY_EXISTS_IN_ANOTHER_AUTH
        const val ALREADY_EXISTS = MfaCloud.ALREADY_EXISTS
        const val INVALID_DATA = MfaCloud.INVALID_DATA
        const val INVALID_RESPONSE = MfaCloud.INVALID_RESPONSE
        const val INVALID_FORMAT = MfaCloud.INVALID_FORMAT
        /**
         * INVALID_PAYLOAD carries MfaCloud.INVALID_URL; in the same way, MAX_AUTH_CODE_ATTEMPTS
         * takes MAX_ATTEMPTS and EXPIRED_QR takes EXPIRED.
         */
        const val INVALID_PAYLOAD = MfaCloud.INVALID_URL
        const val SERVER_NOT_REACHABLE = MfaCloud.SERVER_NOT_REACHABLE
        const val SERVICE_UNAVAILABLE = MfaCloud.SERVICE_UNAVAILABLE
        const val MAX_AUTH_CODE_ATTEMPTS = MfaCloud.MAX_ATTEMPTS
        const val EXPIRED_QR = MfaCloud.EXPIRED
        const val CONNECTION_TIMEOUT = MfaCloud.CONNECTION_TIMEOUT
        const val REGISTRATION_FAILED = MfaCloud.REGISTRATION_FAILED
    }
}
