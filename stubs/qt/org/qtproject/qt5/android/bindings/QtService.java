// Stand-in for Qt for Android's QtService, which ships only with the Qt SDK: a plain Service that,
// as Qt's own does, loads the program's native library (here the worker stand-in in stubs/native).
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service {
    static {
        System.loadLibrary("Alrelor");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
