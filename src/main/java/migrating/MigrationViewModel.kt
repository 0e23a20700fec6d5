package migrating

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.rsa.mfasecuridlib.MfaMigration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import result.MigrationResult

/**
 * The migration the older app hands over: it opens this app with its user's migration secret
 * ([EXTRA_MIGRATION_SECRET]); the SDK moves the user and tokens over on [dispatcher].
 */
class MigrationViewModel(private val dispatcher: CoroutineDispatcher) : BaseViewModel() {
    private val result = MutableLiveData<MigrationResult<Int>?>()

    fun migrationResult(): MutableLiveData<MigrationResult<Int>?> = result

    /** The older app can hand its data over: its data-migration provider answers. */
    fun isEligible(context: Context): Boolean = MfaMigration.isDataAvailable(context)

    fun startMigrationFlow(context: Context) {
        val app = context.applicationContext
        viewModelScope.launch {
            result.value = MigrationResult(withContext(dispatcher) { MfaMigration.migrateData(secret.orEmpty(), app) })
        }
    }

    /** After a migration: the older app's record leaves its server. */
    fun clearCredentials(context: Context) {
        val app = context.applicationContext
        viewModelScope.launch(dispatcher) { MfaMigration.wipeRemoteData(app) }
    }

    /** Done with migrating: the secret is dropped; on to token home, or to registration when no account came over. */
    fun clear(context: Context) {
        secret = null
        next(context)
    }

    companion object {
        const val EXTRA_MIGRATION_SECRET = "migration_secret"

        /** The secret handed over by the older app; kept in memory only. */
        @Volatile
        var secret: String? = null
    }
}
