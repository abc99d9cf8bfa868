/*
 * Turns Firebase data messages into an Android Bundle, sorts them into one of four kinds, and
 * handles each kind by saving policy updates, starting an admin wipe, sending a local broadcast,
 * or posting a system notification. The caller runs buildAWNotification first, then passes the
 * resulting Bundle to getSeqNoFromNotification and calculateNotificationType, and the type decides
 * which process or build-and-post method comes next. buildNotification uses the target app name as
 * both the channel id and the group, and postNotification creates that channel on Android O and
 * later before posting under the sequence number. It also forwards refreshed tokens to the
 * application and subscribes to or unsubscribes from topics.
 */
package com.weldero.mobile.android.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.OpenFromNotification;
import com.weldero.mobile.android.appControllers.WipeController;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMNotificationController {

    private static final String TAG = FCMNotificationController.class.getSimpleName();

    public static final String NOTIFICATION_SEQ_NO = "seqNo";
    public static final String DATA_OFFLINE_ACCESS_PERMITTED = "offlineAccessPermitted";
    public static final String DATA_WIPE = "wipe";
    public static final String DATA_MDM_ACTION_TYPE = "mdmActionType";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_SUMMARY = "summary";
    public static final String NOTIFICATION_BODY = "body";
    /**
     * Data key naming the app a message is for; its value also becomes the notification channel id
     * and group in buildNotification.
     */
    public static final String NOTIFICATION_TARGET = "aw_target_app";
    /**
     * Data key whose value is a JSON string with title and summary, unpacked into a nested Bundle
     * stored under FCM_NOTIFICATION.
     */
    public static final String ANDROID_NOTIFICATION = "aw_droid_notification";
    public static final String FCM_NOTIFICATION = "notification";
    public static final String NOTIFICATION_CHANNEL_NAME = "Appworks Notification";
    public static final String ACTION_NOTIFICATION_RECEIVED = "com.weldero.mobile.android.notification.received";
    public static final String PRIMARY_CHANNEL = "default";

    /**
     * Used for broadcasts, the pending intent, resources and the notification service.
     */
    private Context mContext;

    public FCMNotificationController(Context context) {
        this.mContext = context;
    }

    void processNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        AWContainerApp.Application.receiveGCMToken(token);
    }

    /**
     * Copies every data entry as a string, except the ANDROID_NOTIFICATION entry, which becomes a
     * nested Bundle; an empty map gives an empty Bundle.
     */
    Bundle buildAWNotification(Map<String, String> data) {
        Bundle awNotificaton = new Bundle();
        if (data.size() > 0) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (entry.getKey().equals(ANDROID_NOTIFICATION)) {
                    awNotificaton.putBundle(FCM_NOTIFICATION, extractNotificationBlock(entry.getValue()));
                } else {
                    awNotificaton.putString(entry.getKey(), entry.getValue());
                }
            }
        }
        return awNotificaton;
    }

    private Bundle extractNotificationBlock(String notification) {
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(notification);
            // getString throws if a key is absent, so a block with a title but no summary leaves
            // the Bundle empty, and calculateNotificationType then returns silent.
            String title = jsonObject.getString(NOTIFICATION_TITLE);
            String summary = jsonObject.getString(NOTIFICATION_SUMMARY);

            if(title != null){
                bundle.putString(NOTIFICATION_TITLE, title);
            }

            if(summary != null){
                // The summary is stored under the body key, which calculateNotificationType and
                // buildNotification read.
                bundle.putString(NOTIFICATION_BODY, summary);
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, "Error getting notification from data.");
        }
        return bundle;
    }

    /**
     * Checks are ordered by priority: a bundle with mdmActionType "wipe" and also
     * offlineAccessPermitted is a wipe, not a policy update.
     */
    NotificationType calculateNotificationType(final Bundle bundle){
        if(bundle.containsKey(DATA_MDM_ACTION_TYPE) &&
                DATA_WIPE.equals(bundle.getString(DATA_MDM_ACTION_TYPE))){
            return NotificationType.wipe;
        }

        if(bundle.containsKey(DATA_OFFLINE_ACCESS_PERMITTED)){
            return NotificationType.mdmPolicy;
        }

        if(bundle.containsKey(FCM_NOTIFICATION)){
            Bundle notification = bundle.getBundle(FCM_NOTIFICATION);
            // A block with neither title nor body, for example one whose JSON failed to parse,
            // counts as silent.
            if(!notification.containsKey(NOTIFICATION_TITLE) &&
                    !notification.containsKey(NOTIFICATION_BODY)){
                return NotificationType.silent;
            }
            return NotificationType.full;
        }

        return NotificationType.silent;
    }

    /**
     * Integer.decode also accepts hex or octal forms, so "0x10" gives 16; a non-numeric value
     * throws NumberFormatException, and a missing value gives 0.
     */
    int getSeqNoFromNotification(final Bundle bundle){
        int seqNo = 0;
        if(bundle.getString(NOTIFICATION_SEQ_NO) != null) {
            seqNo = Integer.decode(bundle.getString(NOTIFICATION_SEQ_NO));
        }
        return seqNo;
    }

    void processMdmPolicyNotification(final Bundle bundle){
        AWContainerApp.mMdmPolicyController.savePolicyUpdates(bundle);
    }

    void processWipeNotification(final Bundle bundle){
        // These markers are added to the bundle before it is handed to WipeController.
        bundle.putString("wipeType", "admin");
        bundle.putString("wipeTrigger", "admin");
        new WipeController(bundle, null);
    }

    /**
     * Sends the bundle as extras to local receivers registered for ACTION_NOTIFICATION_RECEIVED.
     */
    void processSilentNotification(final Bundle bundle){
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setAction(ACTION_NOTIFICATION_RECEIVED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    void processForegroundNotification(final Bundle bundle){
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setAction(ACTION_NOTIFICATION_RECEIVED);
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);
    }

    Notification buildNotification(final Bundle bundle, final int seqNo){
        // Tapping opens OpenFromNotification with the target app and the full bundle; seqNo is the
        // request code, so different sequence numbers give separate pending intents, while the
        // same one has its extras updated.
        Intent intent = new Intent(mContext, OpenFromNotification.class);
        String targetApp = bundle.getString(NOTIFICATION_TARGET);
        intent.putExtra("launch_app_name", targetApp);
        intent.putExtra("notify_bundle", bundle);

        //inject notification pending intent
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, seqNo, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri ringTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);

        // The target app name is the channel id, which must match the channel postNotification
        // creates.
        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(mContext, targetApp);
        mNotificationBuilder.setSmallIcon(R.drawable.appeventicon)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setSound(ringTone)
                .setContentIntent(pendingIntent)
                .setExtras(bundle)
                .setGroup(targetApp);

        if(bundle.containsKey(FCM_NOTIFICATION)){
            Bundle value = bundle.getBundle(FCM_NOTIFICATION);
            if(value != null){
                if(value.containsKey(NOTIFICATION_TITLE)) {
                    mNotificationBuilder.setContentTitle(value.getString(NOTIFICATION_TITLE));
                }

                if(value.containsKey(NOTIFICATION_BODY)) {
                    mNotificationBuilder.setContentText(value.getString(NOTIFICATION_BODY));
                }
            }
        }

        // The extras set above are replaced by an empty Bundle before building, so the payload
        // reaches OpenFromNotification only through the intent.
        mNotificationBuilder.setExtras(new Bundle());
        return mNotificationBuilder.build();
    }

    void postNotification(Notification notification, int seqNo){
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            // Creating a channel that already exists updates it instead of adding another one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(notification.getChannelId(),
                        "Channel for " + notification.getChannelId(), NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(channel);
            }

            // seqNo is the notification id, so a later message with the same number, including the
            // default 0, replaces the earlier one.
            mNotificationManager.notify(seqNo, notification);
        }
    }

    /**
     * Result of calculateNotificationType, which the service uses to pick a handler.
     */
    enum NotificationType{
        silent, mdmPolicy, wipe, full
    }

    /**
     * The given string is used directly as the topic name.
     */
    public void registerForTopic(String accessToken) {
        FirebaseMessaging.getInstance().subscribeToTopic(accessToken);
    }

    public void unregisterFromTopic(String token) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(token);
    }
}
