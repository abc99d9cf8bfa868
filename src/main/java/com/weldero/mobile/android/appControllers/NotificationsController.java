/*
 * Keeps the app's notification list in step with a cache file, the gateway server and
 * push-delivered events. loadNotificationList reads the cache on a background task and fills
 * AWContainerApp.mNotificationsData, and loadListFromGateway asks the server for events past the
 * stored high-water sequence number and merges them, skipping numbers already recorded in the push
 * list. Add, delete and read changes save the cache through one background saver at a time and,
 * depending on the method, notify the per-target listener, the bound view controller and the
 * launcher badge. The controller is a process-wide singleton, so these paths share its callbacks,
 * flags and high-water mark.
 */
package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.viewControllers.NotificationsViewController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsController {

    private static final String TAG = NotificationsController.class.getSimpleName();

    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * reference to a half-built instance.
     */
    private static volatile NotificationsController mInstance;

    /**
     * At most one view controller is bound; it is refreshed after cache loads, gateway loads with
     * events, and single-event changes that ask for it.
     */
    private NotificationsViewController    mVC          = null;
    /**
     * Held until the cache read finishes, then called once and cleared.
     */
    private NotificationsLoadedCallback    mLocalCallback = null;
    /**
     * Held until a gateway response is handled, then called once and cleared; a later
     * loadListFromGateway call replaces it.
     */
    private NotificationsLoadedCallback mGatewayCallback = null;
    /**
     * True while the cache read runs, so repeated loadNotificationList calls start only one read.
     */
    private boolean mListLoading = false;
    /**
     * Set after the cache read finishes or after any gateway response, whether or not it
     * succeeded.
     */
    private boolean mListLoaded = false;
    /**
     * Guards saveNotificationsCacheFile so only one CacheSaver runs at a time; cleared by
     * CacheSaver when it ends.
     */
    private boolean mFileIsSaving = false;

    /**
     * Callback after notifications list is loaded from server
     */
    public interface NotificationsLoadedCallback {
        void onComplete();
        void onError();
    }

    /**
     * Highest sequence number seen, persisted under "LastNotify" and sent as the "since" value of
     * each gateway request.
     */
    private long mLastSeqNo = 0;

public static String ANONYMOUS_USER_TARGET = "anonymous_user";

public static String PLUGIN_RESULT_SEQNO = "seqno";
public static String PLUGIN_RESULT_TITLE = "title";
public static String PLUGIN_RESULT_BODY = "body";
public static String PLUGIN_RESULT_MESSAGE = "message";

public interface AppEventUpdateListener {
    void onChange();
}


    /*
     * Constructors
     */


    private NotificationsController() {
        // Reloading the persisted mark lets a restarted process ask the gateway only for newer
        // events; without the pref the mark stays 0.
        if (AWContainerApp.mPrefsController.hasPref("LastNotify"))
            mLastSeqNo = AWContainerApp.mPrefsController.getPrefLong("LastNotify", 0);
        // Field initializers, including mAppListeners = null, run before this body, so the map
        // created here is the one that stays.
        mAppListeners = new HashMap<>();
    }

    /**
     * Returns singleton class instance
     */
    public static NotificationsController getInstance() {
        // The first check skips locking once the instance exists; the second, under the lock,
        // stops two threads that both saw null from building two instances.
        if (mInstance == null) {
            synchronized (NotificationsController.class) {
                if (mInstance == null) {
                    mInstance = new NotificationsController();
                }
            }
        }
        return mInstance;
    }

    /*
     * Notifications view controller
     */

    public void bindToViewController(NotificationsViewController vc) {
        mVC = vc;
    }

    /**
     * Unbind view controller
     *
     * @param vc View controller class
     */
    public void releaseViewController(NotificationsViewController vc) {
        // Only the controller that is bound can unbind itself, so an older view releasing late
        // does not remove a newer binding.
        if (mVC != null && mVC.equals(vc))
            mVC = null;
    }

    /*
    * Loaders
    */

    /**
     * File and server load manager
     *
     * @param callback Callback function to run on file load complete
     */
    public void loadNotificationList(NotificationsLoadedCallback callback) {
        // A call while a read is running only replaces the callback, so only the most recent
        // caller gets onComplete for that read.
        mLocalCallback = callback;
        if (!mListLoading) {
            mListLoading = true;
            loadNotificationsCacheFile();
        }
    }

    public boolean isListLoaded() {
        return mListLoaded;
    }

    /**
     * Runs the cache loader to read notifications file
     */
    private void loadNotificationsCacheFile() {
        CacheLoader cacheLoader = new CacheLoader();
        cacheLoader.executeTask();
    }

    /**
     * Cache file loader
     */
    private class CacheLoader extends AsyncTask<String, Void, String> {
        private CacheLoader() {
        }

        public void executeTask(String... args) {
            // The thread pool executor lets this read run alongside other AsyncTasks instead of
            // waiting behind them on the default serial queue.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }

        protected String doInBackground(String... args) {
            return AWContainerApp.mFileManager.getNotificationsFileContents();
        }

        /**
         * onPostExecute runs on the main thread, so the model update, callback and view refresh
         * all happen there.
         */
        protected void onPostExecute(String result) {
            processNotificationsCache(result);
        }
    }

    /**
     * Set new high water mark for seq num
     *
     * @param seq Seq number
     */
    private void setHighWaterMark(long seq) {
        // The mark only rises: with a mark of 10, a seq of 7 or the default -1 changes nothing,
        // while 12 becomes the new mark and is persisted.
        if (seq > mLastSeqNo) {
            mLastSeqNo = seq;
            AWContainerApp.mPrefsController.setPrefLong("LastNotify", mLastSeqNo);
        }
    }

    /**
     * Parse notification cache and send events to the controller
     *
     * @param json Notification cache JSON string
     */
    private void processNotificationsCache(String json) {
        long sinceSeq = -1;
        try {
            if (json != null) {
                JSONArray events = new JSONArray(json);
                int count = events.length();
                for (int i = 0; i < count; i++) {
                    JSONObject ev = (JSONObject) events.get(i);
                    NotificationDataModel item = new NotificationDataModel(ev);
                    if (item.seqNo > sinceSeq)
                        sinceSeq = item.seqNo;
                    // Cached entries are kept when they name a target and have a non-empty title;
                    // unlike gateway events, the target does not have to be installed.
                    if (item.target != null && item.title.length() > 0) {
                        AWContainerApp.mNotificationsData.put(item.seqNo, item);
                    }
                }
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, "Process notify cache", e);
        } finally {
            // The finally block runs on a null result or bad JSON too, so the loading flag is
            // reset and the waiting callback and view are still told the load ended.
            mListLoaded = true;
            mListLoading = false;
            if (mLocalCallback != null) {
                mLocalCallback.onComplete();
                mLocalCallback = null;
            }
            if (mVC != null) {
                mVC.refreshView();
            }
        }
    }

    /*
     * Notification list loader
     */

    HttpRequestTask mListReq = null;

    /**
     * Cancels any in-flight gateway list request; its response handler then does not run, so
     * mGatewayCallback is not called.
     */
    public void cancelPendingRequests() {
        if (mListReq != null) {
            mListReq.cancel(true);
            mListReq = null;
        }
    }

    public void loadListFromGateway(NotificationsLoadedCallback callback) {
        // Cancel pending request to list with stale sequence number
        if (mListReq != null)
            mListReq.cancel(true);
        // The timestamp is set from a 503 Retry-After header; inside that window, or when not
        // signed in online with a valid session, the caller gets onError at once and no request is
        // sent.
        if (canRetryNow(mRetryAfterTimestamp)) {
            if (AWContainerApp.mSessionController.isSignedInOnline() &&
                    AWContainerApp.mSessionController.isSessionValid()) {
                try {
                    mGatewayCallback = callback;
                    // The query asks for events after the current mark, e.g. with a mark of 42 the
                    // URL ends in "&since=42&shortPoll=true".
                    String[] mListUrl = {mServerController.getServer(),
                                         "/v3/notifications?clientID=",
                                         AWContainerApp.mSessionController.getClientId(),
                                         "&since=",
                                         Long.toString(mLastSeqNo),
                                         "&shortPoll=true"};
                    mListReq = new HttpRequestTask();
                    mListReq.setCallback(new HttpRequestTask.HttpRequestCallback() {
                        public void OnComplete(HttpRequestResult result) {
                            handleListLoadResponse(result);
                        }
                    });
                    mListReq.executeTask(TextUtils.join("", mListUrl),
                                         "GET", "", "",
                                         AWContainerApp.mSessionController.getOtagToken(),
                                         "5000");
                } catch (Exception e) {
                    DebugLog.d(TAG, "Unable to load app list", e);
                }
            } else {
                if (callback != null)
                    callback.onError();
            }
        } else {
            if (callback != null)
                callback.onError();
        }
    }

    /*
     * Calculate timestamp of when we can retry request
     */
    private long calculateRetryAfterTimestamp(int seconds) {
        // Converts seconds to an absolute time in milliseconds, e.g. 30 seconds gives the current
        // time plus 30000.
        return System.currentTimeMillis() + (seconds * 1000);
    }

    private boolean canRetryNow(long timestamp) {
        // Strictly later than the timestamp; the initial 0 lets the first request through.
        return System.currentTimeMillis() > timestamp;
    }

    /*
     * Handle notifications list response
     */
    private void handleListLoadResponse(HttpRequestResult result) {
        final String BUNDLE_EVENTS = "events";
        final String BUNDLE_MAXSEQ = "maxSeqNo";
        boolean doSave = false;
        // Left at -1 unless events or maxSeqNo supply a number; -1 leaves the mark unchanged.
        long sinceSeq = -1;
        JSONArray mdmActionResults = new JSONArray();
        // Cleared first so cancelPendingRequests does not try to cancel a request that has already
        // finished.
        mListReq = null;

        if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
            try {
                JSONObject responseJSON = new JSONObject(result.getResponseBody());
                // Process events json
                if (responseJSON.has(BUNDLE_EVENTS)) {
                    // Set as soon as the "events" key exists, even for an empty array, so the
                    // cache is saved and the view refreshed.
                    doSave = true;
                    JSONArray events = (JSONArray) responseJSON.get(BUNDLE_EVENTS);
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject ev = null;
                        if (events.get(i) != null) {
                            ev = (JSONObject) events.get(i);
                            NotificationDataModel item = new NotificationDataModel();
                            item.fillFromGatewayJSON(ev);
                            // Tracks the largest number in the batch, e.g. events 5, 9 and 7 leave
                            // sinceSeq at 9.
                            if (item.seqNo > sinceSeq)
                                sinceSeq = item.seqNo;
                            if (ev != null) {
                                // Events carrying "mdmActionType" are gathered and handed to
                                // handleMdmActions after the cache is saved.
                                if (ev.has("mdmActionType")) {
                                    mdmActionResults.put(ev);
                                }
                            }
                            // Numbers recorded by the push path are skipped, so an event that
                            // arrived both ways is stored once.
                            if (hasSeqNoBeenProcessed(item.seqNo)) {
                                DebugLog.d(TAG, "handleListLoadResponse: Notification with " + item.seqNo + " has already been processed by GCM");
                            } else {
                                // Gateway events are stored only when their target app is
                                // installed and the title is non-empty.
                                if (item.target != null && AWContainerApp.isInstalled(item.target) && item.title.length() > 0) {
                                    AWContainerApp.mNotificationsData.put(item.seqNo, item);
                                }
                            }
                        }
                    }
                    // Fires once per response that has an "events" key, even when no event was
                    // stored.
                    if (mNewNotificationCallback != null) {
                        mNewNotificationCallback.newNotification();
                    }
                } else {
                    // In case of empty response, pick up max seq
                    if (responseJSON.has(BUNDLE_MAXSEQ)) {
                        sinceSeq = responseJSON.getLong(BUNDLE_MAXSEQ);
                    }
                }
                // The push list is emptied only after a 200 body parses; from then on its numbers
                // are covered by the gateway mark.
                clearGCMSeqNoList();
            } catch (JSONException e) {
                DebugLog.d(TAG, "Notifications JSON load", e);
            } finally {
                // The old mark is saved so the branch below can tell whether maxSeqNo raised it.
                long prevSeq = mLastSeqNo;
                setHighWaterMark(sinceSeq);
                if (doSave) {
                    saveNotificationsCacheFile();
                    if (mVC != null) {
                        mVC.refreshView();
                    }
                    if (mdmActionResults.length() > 0) {
                        handleMdmActions(mdmActionResults);
                    }
                } else if (mLastSeqNo > prevSeq) {
                    DebugLog.d(TAG, "Repeat notification load on sequence sync.");
                    // Without events, the list is requested again at once with the current mark,
                    // but only when maxSeqNo raised the mark.
                    // The lines below then fire and clear mGatewayCallback, so the caller gets
                    // onComplete for this response.
                    loadListFromGateway(mGatewayCallback);
                }
            }
        } else if (503 == result.getResponseCode()) {
            DebugLog.d(TAG, "503 error");
            // Retry-After is read as whole seconds, e.g. "120" blocks loadListFromGateway for two
            // minutes.
            if (result.hasResponseHeaders() && result.getResponseHeaders().containsKey("Retry-After")) {
	                	List <String> header = result.getResponseHeaders().get("Retry-After");
	                	if(header.size() > 0)
                    mRetryAfterTimestamp = calculateRetryAfterTimestamp(Integer.parseInt(header.get(0)));
            }
        } else {
            // A failed request with no error string is logged as a timeout.
            String errText = result.hasError() ? result.getErrorString() : "timeout";
            DebugLog.d(TAG, "Notifications load fail:" + errText);
        }
        // Every response kind ends here, so the gateway callback gets onComplete even after HTTP
        // errors; onError comes only from the pre-checks in loadListFromGateway.
        mListLoaded = true;
        if (mGatewayCallback != null) {
            mGatewayCallback.onComplete();
            mGatewayCallback = null;
        }
    }

    /**
     * Walks the collected events, reading each one's "mdmActionType" (null when missing); an entry
     * that is not a JSON object stops the walk and is logged.
     */
    private void handleMdmActions(final JSONArray mdmActions) {
        String mdmActionType = null;
        try {
            int count = mdmActions.length();

            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = mdmActions.getJSONObject(i);

                mdmActionType = jsonObject.optString("mdmActionType", null);
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, "handleMdmActions", e);
        }
    }

    /*
     * Save cache file
     */

    private static class CacheSaver extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... urls) {
            try {
                AWContainerApp.mFileManager.saveNotificationsCacheFile();
            } catch (IOException e) {
                DebugLog.d(TAG, "Save notification cache", e);
            }
            return null;
        }

        /**
         * Runs whether or not the save threw, so a failed save does not block later saves.
         */
        protected void onPostExecute(Void unused) {
            AWContainerApp.mNotificationsController.setFileIsSaving(false);
        }
    }

    public void saveNotificationsCacheFile() {
        // A call during a running save starts no second save.
        if (!isFileIsSaving()) {
            setFileIsSaving(true);
            CacheSaver saveTask = new CacheSaver();
            saveTask.execute();
        }

    }

    /*
     * Manipulate notifications
     */

    public void addEvent(NotificationDataModel dm, boolean refreshVC) {
        // Rejects null, missing or empty titles and negative seqNos.
        if (dm != null && !TextUtils.isEmpty(dm.title) && dm.seqNo >= 0) {
            // An event already recorded in the push list is dropped, matching the gateway path.
            if (hasSeqNoBeenProcessed(dm.seqNo)) {
                DebugLog.d(TAG, "addEvent: Notification with " + dm.seqNo + " has already been processed by GCM");
            } else {
                // Events for apps that are not installed are not stored and trigger no updates.
                if (dm.target != null && AWContainerApp.isInstalled(dm.target)) {
                    AWContainerApp.mNotificationsData.put(dm.seqNo, dm);
                    if (refreshVC && mVC != null) {
                        mVC.addEvent(dm);
                    }
                    // The cache is saved before listeners run, after the model and view are
                    // updated.
                    saveNotificationsCacheFile();
                    AppEventUpdateListener listener = mAppListeners.get(dm.target);
                    if (listener != null) {
                        listener.onChange();
                    }
                    if (mNewNotificationCallback != null) {
                        mNewNotificationCallback.newNotification();
                    }
                    // Update icon overlay/badge
                    AWContainerApp.mLauncher.updateAppState(dm.target);
                }
            }

        }
    }

    /**
     * Removes the entry whether or not it exists; the listener and badge are updated only when the
     * removed entry had a target.
     */
    public void deleteEvent(Long seqNo, boolean refreshVC) {
        if (seqNo != null && seqNo >= 0) {
            NotificationDataModel dm = AWContainerApp.mNotificationsData.get(seqNo);
            String target = null;
            if (dm != null) {
                target = dm.target;
            }

            AWContainerApp.mNotificationsData.remove(seqNo);
            if (refreshVC && mVC != null) mVC.removeEvent(seqNo);
            saveNotificationsCacheFile();
            if (target != null) {
                AppEventUpdateListener listener = mAppListeners.get(target);
                if (listener != null) {
                    listener.onChange();
                }
                // Update icon overlay/badge
                AWContainerApp.mLauncher.updateAppState(target);
            }
        }
    }

    /**
     * Removes each valid number, updating listeners and badges per entry, but leaves the view
     * alone and saves the cache once at the end.
     */
    public void deleteEvents(List<Long> seqList) {
        for (int i = 0; i < seqList.size(); i++) {
            Long seqNo = seqList.get(i);
            if (seqNo != null && seqNo >= 0) {
                NotificationDataModel dm = AWContainerApp.mNotificationsData.get(seqNo);
                String target = null;
                if (dm != null) {
                    target = dm.target;
                }

                AWContainerApp.mNotificationsData.remove(seqNo);

                if (target != null) {
                    AppEventUpdateListener listener = mAppListeners.get(target);
                    if (listener != null) {
                        listener.onChange();
                    }
                    // Update icon overlay/badge
                    AWContainerApp.mLauncher.updateAppState(target);
                }
            }
        }

        saveNotificationsCacheFile();
    }

    public boolean deleteEventFromPlugin(String sequenceNumber) {
        boolean ret = false;
        if (sequenceNumber == null) return false;
        // A non-numeric string makes Long.parseLong throw NumberFormatException, which this method
        // does not catch.
        long seqNo = Long.parseLong(sequenceNumber);
        if (seqNo >= 0) {
            NotificationDataModel dm = AWContainerApp.mNotificationsData.get(seqNo);
            if (dm != null)
                AWContainerApp.mNotificationsData.remove(seqNo);

            saveNotificationsCacheFile();

            String target = dm != null ? dm.target : null;
            if (target != null) {
                AppEventUpdateListener listener = mAppListeners.get(target);
                if (listener != null) {
                    listener.onChange();
                }
                // Update icon overlay/badge
                AWContainerApp.mLauncher.updateAppState(target);
            }
            // True for any non-negative number, even one with no stored entry.
            ret = true;
        }
        return ret;
    }

    public void deleteEventsForApp(String target, boolean refreshVC) {
        if (target != null) {
            // All keys for the target are collected first, then each entry is removed by its key.
            ArrayList<NotificationsListDataModel.ItemKey> keys = AWContainerApp.mNotificationsData.getNotificationKeysForApp(target);
            Iterator<NotificationsListDataModel.ItemKey> it = keys.iterator();
            while (it.hasNext()) {
                NotificationsListDataModel.ItemKey key = it.next();
                AWContainerApp.mNotificationsData.remove(key.key);
            }

            // The view drops the whole group for the target rather than single events.
            if (refreshVC && mVC != null) mVC.removeGroup(target);
            saveNotificationsCacheFile();
            AppEventUpdateListener listener = mAppListeners.get(target);
            if (listener != null) {
                listener.onChange();
            }
        }
    }

    public void markAsRead(String sequenceNumber) {
        if (sequenceNumber == null) return;
        // As in deleteEventFromPlugin, a non-numeric string throws NumberFormatException; unknown
        // numbers do nothing.
        long seqNo = Long.parseLong(sequenceNumber);
        if (seqNo >= 0) {
            NotificationDataModel dm = AWContainerApp.mNotificationsData.get(seqNo);
            if (dm != null) {
                String target = dm.target;
                // The stored model is changed in place, so the save that follows writes the read
                // state.
                dm.read = true;

                saveNotificationsCacheFile();

                if (target != null) {
                    AppEventUpdateListener listener = mAppListeners.get(target);
                    if (listener != null) {
                        listener.onChange();
                    }
                    // Update icon overlay/badge
                    AWContainerApp.mLauncher.updateAppState(target);
                }
            }
        }
    }

    /**
     * Marks each found entry read and saves once; no listeners, view or badge are updated here.
     */
    public void markNotificationsAsRead(ArrayList<NotificationsListDataModel.ItemKey> notifications) {
        for (int i = 0; i < notifications.size(); i++) {
            NotificationsListDataModel.ItemKey item = notifications.get(i);
            NotificationDataModel dm = AWContainerApp.mNotificationsData.get(item);

            if (dm != null) {

                dm.read = true;

            }
        }

        saveNotificationsCacheFile();

    }

    /*
     * Listeners
     */
    private HashMap<String, AppEventUpdateListener> mAppListeners = null;

    /**
     * One listener per target; a second registration for the same target replaces the first.
     */
    public boolean addEventListener(String target, AppEventUpdateListener la) {
        boolean ret = false;
        if (target != null && la != null) {
            mAppListeners.put(target, la);
            ret = true;
        }
        return ret;
    }

    public void removeEventListener(String target) {
        if (target != null) {
            mAppListeners.remove(target);
        }
    }

    /*
     * SEQ number storage
     */

    private NewNotificationCallback mNewNotificationCallback = null;

    public interface NewNotificationCallback {
        void newNotification();
    }

    public void setNewNotificationCallback(NewNotificationCallback newNotificationCallback) {
        this.mNewNotificationCallback = newNotificationCallback;
    }

    private ServerController mServerController = new ServerController ();

    private long mRetryAfterTimestamp = 0;

    /**
     * Builds a new list from the "GCMSeqNoList" pref on each call; an absent pref gives an empty
     * list, and a bad entry ends the read with the numbers read so far.
     */
    public List<Long> getGCMSeqNoList() {
        List<Long> seqNoList = new ArrayList<Long>();
        JSONArray seqNos = new JSONArray();
        if (AWContainerApp.mPrefsController.hasPref("GCMSeqNoList")) {
            seqNos = AWContainerApp.mPrefsController.getPrefJSONArray("GCMSeqNoList", new JSONArray());
        }

        try {
            for (int i = 0; i < seqNos.length(); i++) {
                long item = seqNos.getLong(i);
                seqNoList.add(item);
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }

        return seqNoList;
    }

    public boolean hasSeqNoBeenProcessed(Long seqNo) {
        // Reads the pref on every call, so a gateway batch of N events reads it N times.
        boolean hasBeen = getGCMSeqNoList().contains(seqNo);

        return hasBeen;
    }

    public void addGCMSeqNoToList(Long seqNo) {
        List<Long> seqNoList = getGCMSeqNoList();
        // A number already present is not added again; the whole array is then rewritten to the
        // pref.
        if (!getGCMSeqNoList().contains(seqNo)) {
            seqNoList.add(seqNo);
        }
        JSONArray seqNos = new JSONArray();
        for (Long item : seqNoList) {
            seqNos.put(item);
        }

        AWContainerApp.mPrefsController.setPrefJSONArray("GCMSeqNoList", seqNos);
    }

    /**
     * Overwrites the pref with an empty array rather than removing it.
     */
    public void clearGCMSeqNoList() {
        JSONArray seqNos = new JSONArray();

        AWContainerApp.mPrefsController.setPrefJSONArray("GCMSeqNoList", seqNos);
    }

    public void setFileIsSaving(boolean fileIsSaving) {
        mFileIsSaving = fileIsSaving;
    }

    public boolean isFileIsSaving() {
        return mFileIsSaving;
    }

    public void updateAppNotificationMarker(String appGUID) {
        // Notifies the target's listener if one is registered and always asks the launcher to
        // refresh the app's icon state.
        final AppEventUpdateListener listener = mAppListeners.get(appGUID);
        if (listener != null) {
            listener.onChange();
        }
        AWContainerApp.mLauncher.updateAppState (appGUID);
    }

    // ------------------------------------------------------------------------
    /**
     * return a url that may be communicated to to acknowledge notifications.
     * @return Url string
     */
    public String getNotificationAcknowledgePostUrl (final PrefsController prefsController) {
        // Built from the "ServerAddress" pref plus the fixed acknowledge path.
        String serverUrl = prefsController.getPrefString("ServerAddress", "");
        return serverUrl + "/v4/mobile/messaging/acknowledge";
    }

    public static final String ACKNOWLEDGE_APPNAME = "appName";
    public static final String ACKNOWLEDGE_CLIENT_ID = "clientId";

    /**
     * Post to the Acknowledge api.
     *
     * @param url - The url.
     * @param payload
     * @param httpRequestTask
     * @param callback received once complete.
     */
    private void postNotificationAcknowledgement (final String url, final JSONObject payload, final HttpRequestTask httpRequestTask,
                                                  final HttpRequestTask.HttpRequestCallback callback) {
        // Sends the payload as a JSON POST; the callback gets the result.
        httpRequestTask.setCallback (callback);
        httpRequestTask.executeTask (url, "POST", payload.toString(), "application/json;charset=utf-8", "", "");
    }

    /**
     * send the acknowledgement post.
     *
     * @param appName
     *            - The app name to acknowledge.
     * @param clientId
     *            - The client id, optional.
     * @param notificationsController
     *            - Controller used to build and post the request.
     * @param prefsController
     *            - Preferences holding the server address.
     * @param httpRequestTask
     *            - Task used to send the request.
     */
    public void postAcknowledgement (final String appName, @Nullable final String clientId,
                                     final NotificationsController notificationsController,
                                     final PrefsController prefsController,
                                     final HttpRequestTask httpRequestTask) {
        // The URL and the POST go through the passed controller, not this instance.
        final String url = notificationsController.getNotificationAcknowledgePostUrl (prefsController);
        JSONObject payloadJson = new JSONObject();

        try {
            payloadJson.put(ACKNOWLEDGE_APPNAME, appName);
            // The client id is left out when null, e.g. {"appName":"x"} instead of
            // {"appName":"x","clientId":"y"}.
            if (clientId != null)
                payloadJson.put (ACKNOWLEDGE_CLIENT_ID, clientId );
        } catch (JSONException e) {
            // A JSON failure is only logged; the request is still sent with whatever fields were
            // put.
            Log.e (TAG, e.getLocalizedMessage ());
        }

        // Only errors are logged; a successful result is ignored.
        notificationsController.postNotificationAcknowledgement (url, payloadJson, httpRequestTask, (result) -> {
            if (result.hasError())
                Log.d(TAG, result.getErrorString());
        });
    }
}
