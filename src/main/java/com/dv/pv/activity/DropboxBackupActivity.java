package com.dv.pv.activity;

/**
 * Has no members of its own. Its behaviour comes entirely from TimeoutActivity.
 */
public class DropboxBackupActivity extends TimeoutActivity {

}
