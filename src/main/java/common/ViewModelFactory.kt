package common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** The one view-model factory of the app: it hands the provider the instance the screen built. */
object ViewModelFactory {
    fun <T : ViewModel> create(viewModel: T): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = viewModel as VM
    }
}
