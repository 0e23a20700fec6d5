package push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.rsa.mfasecuridlib.MfaSecurID
import lh.DebugLogger
import oh.BaseAuthViewModel
import org.json.JSONObject

/** The app's push entry: a push of a sign-in request goes to the signed-in screens. */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val push = MfaSecurID.getInstance(applicationContext).challengeHelper
            .parsePushNotification(JSONObject(message.data).toString())
        if (push == null) {
            DebugLogger.log("Push message is not a sign-in request")
        } else {
            BaseAuthViewModel.onPushReceived(push)
        }
    }
}
