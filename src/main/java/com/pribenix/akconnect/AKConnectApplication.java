/*
 * Sets up logging once when the app process starts and, when logging is enabled, records the
 * application's creation as an error-level entry.
 */
package com.pribenix.akconnect;

import android.app.Application;

import com.pribenix.upnp.log.LogUtil;

/**
 * <div>AKConnect Application<br></div>
 */
public class AKConnectApplication extends Application {

    private final String tag = AKConnectApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.configure(null, false);

        if (LogUtil.isEnabled()) {
            LogUtil.error(tag, "##### onCreate AKConnectApplication #####");
        }
    }
}
