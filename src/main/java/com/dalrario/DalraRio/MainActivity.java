package com.dalrario.DalraRio;

import android.app.Activity;

/**
 * Base class of the launcher screen, ActivitySelectFan.
 */
public class MainActivity extends Activity {
}
