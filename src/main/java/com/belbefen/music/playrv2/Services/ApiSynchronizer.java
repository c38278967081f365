/*
 * Runs two periodic sync loops while the service is alive. It schedules them on a handler and runs
 * each pass as a background task. The user-data loop uploads and then downloads account data when
 * the user is authorized. The system-data loop refreshes app settings. Each loop reposts itself
 * after every pass until onDestroy clears the handler.
 */
package com.belbefen.music.playrv2.Services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Utils;

public class ApiSynchronizer extends Service {

    private Handler handler;

    public ApiSynchronizer() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both intervals are read from the same account sync setting, converted from seconds to
        // milliseconds.
        final int TIME_USER_DATA_SYNC_INTERVAL = DataHolder.GetAccountSyncTimeInSeconds(getApplicationContext()) * 1000;
        final int TIME_SYSTEM_DATA_SYNC_INTERVAL = DataHolder.GetAccountSyncTimeInSeconds(getApplicationContext()) * 1000;

        // The handler is built on the thread running onCreate, so the loops only schedule work
        // there; the network calls happen inside the AsyncTasks.
        handler = new Handler();
        Runnable userDataSyncRunnable = new Runnable(){
            public void run() {
                try {
                    SynchronizeUserData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Reposting in finally keeps the loop going even when a pass throws.
                    handler.postDelayed(this, TIME_USER_DATA_SYNC_INTERVAL);
                }
            }
        };

        Runnable systemDataSyncRunnable = new Runnable(){
            public void run() {
                try {
                    SynchronizeSystemData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    handler.postDelayed(this, TIME_SYSTEM_DATA_SYNC_INTERVAL);
                }
            }
        };

        // User data syncs at once; system data first waits a full interval.
        handler.postDelayed(userDataSyncRunnable, 0);
        handler.postDelayed(systemDataSyncRunnable, TIME_SYSTEM_DATA_SYNC_INTERVAL);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The syncs repost themselves, so they end only when removed here.
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void SynchronizeUserData() throws InterruptedException {
        // Each pass starts a new task, since an AsyncTask instance can run only once.
        new SyncUserDataOperation().execute();
    }

    private void SynchronizeSystemData() throws InterruptedException {
        new SyncSystemDataOperation().execute();
    }

    private class SyncUserDataOperation extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... args)
        {
            try {
                // Without a network the pass is skipped and waits for the next interval.
                if(!Utils.IsNetworkAvailable()) return "";
                if(DataHolder.getAuthService().isAuthorized()){
                    com.belbefen.music.playrv2.Common.ApiSynchronizer synchronizer = DataHolder.getSynchronizerInstance();
                    // Upload runs before download, so local changes are sent before server data is
                    // pulled.
                    synchronizer.Upload();
                    synchronizer.Download();
                    return "";
                }
            } catch (Exception ex) {
                // Any failure is only printed; the loop keeps running.
                ex.printStackTrace();
            }
            return "";
        }

    }

    private class SyncSystemDataOperation extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params) {
            try {
                if(!Utils.IsNetworkAvailable()) return "";
                    // System settings refresh does not depend on authorization.
                    DataHolder.getSynchronizerInstance().ParseAppSettingsAndWait();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }
    }
}
