package result

import com.rsa.mfasecuridlib.MfaMigrationStatus

/** How a migration ended: [value] is the SDK's migration status. */
class MigrationResult<T>(val value: T) {
    companion object {
        const val SUCCESS = MfaMigrationStatus.SUCCESS
        const val FAILURE = MfaMigrationStatus.GENERIC_FAILURE
    }
}
