/*
 * Initializes the logging, connection repository and state services with the application context
 * once per process start, before any activity is created.
 */
package com.belsario.sslvpn;

import android.app.Application;

import com.belsario.sslvpn.service.ConnectionRepository;
import com.belsario.sslvpn.service.LogService;
import com.belsario.sslvpn.service.StateService;

/**
 * Initializes singleton services that require a context.
 */
public class SslVpnApplication extends Application {
    /**
     * Initializes application services.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogService.init(getApplicationContext());
        ConnectionRepository.init(getApplicationContext());
        // The returned instance is discarded; the call only makes sure the state service exists.
        StateService.getOrCreate(getApplicationContext());
    }
}
