package com.norlerel.hook;

import android.app.Activity;

/** A test hook that is an Activity: the bridge starts it for a result. */
public class Picker extends Activity {
}
