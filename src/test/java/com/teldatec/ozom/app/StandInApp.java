package com.teldatec.ozom.app;

import standin.StandInServer;

/**
 * The app as it starts on a phone whose "wsurl" setting points at the stand-in server on this
 * machine: starts the server once, stores the setting, then runs App's own start.
 */
public class StandInApp extends App {

    public static StandInServer server;

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = StandInServer.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        App.saveCredentials(this, App.getCredential(this, "username"), App.getCredential(this, "md5password"), server.url());
        super.onCreate();
    }
}
