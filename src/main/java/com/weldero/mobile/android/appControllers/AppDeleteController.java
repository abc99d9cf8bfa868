package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;

import com.weldero.mobile.android.AWContainerApp;

public class AppDeleteController {
    private AppListController mListCon;
    private String mDeadAppName;

    /**
     * The delete starts as soon as this object is built. The folder removal runs on a background
     * thread, and the list update then runs in onPostExecute.
     */
    public AppDeleteController(String deadApp, AppListController listCon) {
        mDeadAppName = deadApp;
        mListCon = listCon;

        (new appDeleteTask()).execute(mDeadAppName);
    }

    private class appDeleteTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean entriesSwapped) {
            handleAppDeleted(entriesSwapped);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String deadAppName = params[0];

            // First Delete the application Folders
            AWContainerApp.mFileManager.removeApplicationFolders(deadAppName);

            // Always true, so once the folder removal returns, the list controller is always
            // updated.
            return true;
        }
    }

    private void handleAppDeleted(Boolean success)  {
        if(success == true) {
            // this one that was just deleted needs to be removed from the list controller
            mListCon.appRemoved(mDeadAppName);

            // reload the list controllers application lists
            AWContainerApp.mAppListController.buildInstalledAppList();
        }
    }
}
