// Stand-in for Qt for Android's QtActivity, which ships only with the Qt SDK: a plain Activity.
// Qt's own starts the program's Qt screens here; those are not part of this project.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
