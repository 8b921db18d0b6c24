/*
 * Hosts the Compose UI and forwards lifecycle changes to the shared view model. onStart reports
 * foreground and may ask for notification permission. onStop reports background before the
 * superclass stops. The same permission check is passed to the UI as a callback, so the screen can
 * trigger it too.
 */
package dev.tormelio.android

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import dev.tormelio.android.ui.TormelioApp
import dev.tormelio.android.ui.TormelioViewModel
import dev.tormelio.android.ui.theme.TormelioTheme

class MainActivity : ComponentActivity() {
    private val viewModel: TormelioViewModel by viewModels()
    /**
     * Set before the first launch and never cleared, so this activity instance shows the system
     * dialog at most once, even after a denial.
     */
    private var notificationPermissionRequested: Boolean = false
    /**
     * The result callback is empty. Later calls check the granted state directly instead.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onStart() {
        super.onStart()
        viewModel.onForeground()
        requestNotificationPermissionIfNeeded()
    }

    override fun onStop() {
        viewModel.onBackground()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TormelioTheme {
                TormelioApp(
                    viewModel = viewModel,
                    requestNotificationPermission = ::requestNotificationPermissionIfNeeded
                )
            }
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Returns early below API 33, where POST_NOTIFICATIONS has no runtime grant. It also
        // returns early when notifications are off in settings, when the permission is already
        // granted, or when it was already asked.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            !viewModel.notificationSettings.value.enabled ||
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED ||
            notificationPermissionRequested
        ) {
            return
        }
        notificationPermissionRequested = true
        notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
}
