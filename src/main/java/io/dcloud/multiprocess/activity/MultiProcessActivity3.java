package io.dcloud.multiprocess.activity;

/** Pool slot 3: hosts one app in its own process (see AppActivityMgr). */
public class MultiProcessActivity3 extends MultiProcessBaseActivity {
}
