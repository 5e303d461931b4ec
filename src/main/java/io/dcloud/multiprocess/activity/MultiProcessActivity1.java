package io.dcloud.multiprocess.activity;

/** Pool slot 1: hosts one app in its own process (see AppActivityMgr). */
public class MultiProcessActivity1 extends MultiProcessBaseActivity {
}
