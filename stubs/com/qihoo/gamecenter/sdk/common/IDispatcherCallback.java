package com.qihoo.gamecenter.sdk.common;

// Stand-in for the 360 game SDK (not rebuilt here): how its screens and queries answer.
public interface IDispatcherCallback {

	void onFinished(String data);
}
