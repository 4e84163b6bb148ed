package com.lannoria.platform.config;

// Filled by the game before it first touches the adapter.
public class AppConfig {

	public static String webServer;
	public static boolean landscape;
	public static String channel;
	public static String gameId;
	public static String imei;
	public static String gameVersion;
	public static String deviceName;
}
