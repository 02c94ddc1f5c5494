/*
 * Hands out one lazily made shared instance; debug joins each argument after a space and passes
 * the message to Setup.Log only while help is true.
 */
package com.telrino.sdk;

class Mylogger {
	private static Mylogger mlg ;
	private static String TAG = "";
	private static boolean help = false;
	
	private Mylogger(){}
	
	/**
	 * Each call replaces the shared TAG, so the last class name applies to every caller.
	 */
	public static Mylogger getLogger(String className){
		TAG = "Prowess SDK 1.0Setup "+className;
		if(mlg == null) mlg = new Mylogger();
		return mlg;
	}
	
	/**
	 * Returns false in every case.
	 */
	public static boolean isDebugEnabled() {
		return false;
	}

	public static void debug(Object ... verb) {
		StringBuilder sb = new StringBuilder();
		
		for(Object s: verb){ sb.append(" "+s);}
		// help is never set, so nothing is logged.
		if(help) Setup.Log.d("Prow jNBIS "+TAG, sb.toString());
	}

}
