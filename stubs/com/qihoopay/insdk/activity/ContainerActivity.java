package com.qihoopay.insdk.activity;

import android.app.Activity;

// Stand-in for the 360 game SDK (not rebuilt here): the screen that hosts its pages, empty.
public class ContainerActivity extends Activity {
}
