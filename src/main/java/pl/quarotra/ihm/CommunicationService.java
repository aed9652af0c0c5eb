/*
 * Background service that, on each start command, replaces its timer task with a new one. The task
 * first runs after 3 seconds and then every 30 seconds. Each run calls poll, which returns at once
 * unless a configuration table exists and no run is marked busy; the busy flag is then set and
 * cleared. onDestroy cancels the task and the timer and stops the Volley queue.
 */
package pl.quarotra.ihm;


import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.AppUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CommunicationService extends Service {

    private ArrayList pending;
    private Timer timer;
    private RequestQueue sender;
    private TimerTask pollTask;
    private boolean busy = false;

    public void poll(){
        if (!AppUtils.hasConfigTable())
            return;
        if (busy)
            return;
        busy = true;

        clearBusy();
    }

    private void clearBusy() {
        busy = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        busy = false;
        timer = new Timer();
        sender = Volley.newRequestQueue(this);
        pending = new ArrayList();
    }


    @Override
    public void onDestroy() {
        cancelPolling();
        // After cancel the Timer accepts no more tasks, so polling resumes only after onCreate
        // builds a new one.
        timer.cancel();
        sender.stop();
        super.onDestroy();
    }


    private void cancelPolling() {
        if (pollTask != null) {
            pollTask.cancel();
            timer.purge();
        }
    }


    private class PollTask extends TimerTask {

        @Override
        public void run() {
            poll();
        }
    }


    private void schedulePolling() {
        pollTask = new PollTask();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A TimerTask that was scheduled or cancelled cannot be scheduled again. The old task is
        // therefore cancelled and a new PollTask made, so repeated starts leave one active task.
        cancelPolling();
        schedulePolling();
        timer.scheduleAtFixedRate(pollTask, 3000, 30000);
        return super.onStartCommand(intent, flags, startId);
    }
}
