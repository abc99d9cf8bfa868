/*
 * Receives Firebase messages and refreshed tokens and passes them through a new
 * FCMNotificationController each time. Each message is turned into a Bundle, given a sequence
 * number and sorted by type. Policy and wipe messages are handled first, whatever the target app.
 * Any other message is dropped unless its target app is named and installed. Silent messages go
 * out as broadcasts only during an online session. Full messages are broadcast when the session is
 * online and the app is in the foreground; otherwise they are added to the notifications list and
 * posted as system notifications.
 */
package com.weldero.mobile.android.fcm;

import android.app.Notification;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.models.NotificationDataModel;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = FCMService.class.getSimpleName();

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        final FCMNotificationController fcmNotificationController = new FCMNotificationController(this);
        final Bundle remoteMessageBundle = fcmNotificationController.buildAWNotification(message.getData());
        final int seqNo = fcmNotificationController.getSeqNoFromNotification(remoteMessageBundle);
        final FCMNotificationController.NotificationType type = fcmNotificationController.calculateNotificationType(remoteMessageBundle);

        // Policy and wipe messages return before the installed-app check, so they apply even when
        // no target app is named.
        if(type.equals(FCMNotificationController.NotificationType.mdmPolicy)) {
            fcmNotificationController.processMdmPolicyNotification(remoteMessageBundle);
            return;
        }

        if(type.equals(FCMNotificationController.NotificationType.wipe)){
            fcmNotificationController.processWipeNotification(remoteMessageBundle);
            return;
        }

        boolean onlineSession = AWContainerApp.mSessionController.isSignedInOnline();
        boolean inForeground = AWContainerApp.Application.isInForeground();
        String appName = remoteMessageBundle.getString("aw_target_app");

        // A null or uninstalled target app ends handling here.
        if(appName == null ||!AWContainerApp.isInstalled(appName)){
            return; //do nothing, app cannot service notification
        }

        // A silent message during an offline session falls through both branches and is dropped.
        if(type.equals(FCMNotificationController.NotificationType.silent) && onlineSession){
            fcmNotificationController.processSilentNotification(remoteMessageBundle);
            return;
        }

        if(type.equals(FCMNotificationController.NotificationType.full)){
            if(onlineSession && inForeground) {
                fcmNotificationController.processForegroundNotification(remoteMessageBundle);
            }
            // backgrounded, or offline
            else {
                NotificationDataModel event = new NotificationDataModel(remoteMessageBundle);
                final NotificationsController nc = NotificationsController.getInstance();

                // The event is added and the notification posted only after the stored list has
                // loaded, so the new event is added to the loaded list.
                nc.loadNotificationList(new NotificationsController.NotificationsLoadedCallback() {
                    @Override
                    public void onComplete() {
                        nc.addEvent(event, false);
                        Notification mNotification = fcmNotificationController.buildNotification(remoteMessageBundle, seqNo);
                        fcmNotificationController.postNotification(mNotification, seqNo);
                    }

                    // On a load failure nothing is added and no notification is posted.
                    @Override
                    public void onError() {
                    }
                });
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        FCMNotificationController fcmNotificationController = new FCMNotificationController(this);
        fcmNotificationController.processNewToken(token);
    }
}
