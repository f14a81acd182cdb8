/*
 * Firebase push handler that ignores the message payload and, only when Global reports the device
 * as online, asks Comms to fetch the info messages again.
 */
package fi.solnotec.pokeloki;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class VarreFirebaseMessagingService extends FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Refresh info messages when online

        if (Global.getInstance().isOnline()) {
            Comms.getInstance().getInfoMessages();
        }
    }

}
