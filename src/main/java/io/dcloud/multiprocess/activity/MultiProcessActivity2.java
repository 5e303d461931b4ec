package io.dcloud.multiprocess.activity;

/** Pool slot 2: hosts one app in its own process (see AppActivityMgr). */
public class MultiProcessActivity2 extends MultiProcessBaseActivity {
}
