package torbetro.securenotes;

import android.app.Application;

import torbetro.securenotes.data.Data;

/**
 * The application, registered in the manifest. It holds the open notes that every screen shares.
 */
public class SnApp extends Application {

    private static SnApp instance;

    public Data data;

    public static SnApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
