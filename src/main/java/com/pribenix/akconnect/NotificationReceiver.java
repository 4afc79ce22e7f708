/*
 * Handles the exit action sent from the app's notification by shutting the service down and ending
 * the process. When a controller is available, the kill waits for the service's shutdown callback
 * and is skipped while the splash screen is running. Without a controller, notification 1 is
 * cancelled and the process is killed at once.
 */
package com.pribenix.akconnect;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.ServiceController;
import com.pribenix.upnp.ServiceLifecycleListener;

/**
 * <div>Notification Receiver<br></div>
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent resultIntent) {
        // Comparing from the constant side means a broadcast with no action is ignored instead of
        // throwing.
        if ("com.pribenix.akconnect.noti.exit".equals(resultIntent.getAction())) {
            ServiceController controller = AkConnectManager.getInstance();

            if (controller != null) {
                // Registered before stop() so the listener is already in place when stopping leads
                // to the shutdown callback.
                controller.getControlPointAccess().addLifecycleListener(new ServiceLifecycleListener() {
                    @Override
                    public void onStart2() {

                    }

                    @Override
                    public void onConnected() {

                    }

                    @Override
                    public void onStopping() {

                    }

                    @Override
                    public void onShutdown() {
                        if (!SplashActivity.isRunning()) {
                            Process.killProcess(Process.myPid());
                        }
                    }
                });

                controller.stop();
            } else {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the notification with id 1 before the kill.
                manager.cancel(1);

                Process.killProcess(Process.myPid());
            }
        }
    }
}
