/*
 * Stand-in for Qt's host activity (Qt's Android jar is in no registry): a plain Activity, so that
 * MainActivity runs without Qt.
 */
package org.qtproject.qt.android;

import android.app.Activity;

public class QtActivityBase extends Activity {
}
