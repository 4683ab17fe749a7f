/*
 * Declares static native entry points that start the native side with a string array and return
 * two strings, and logs messages to stdout and the error log.
 */
package com.lanrerix.natives;

import android.util.Log;

public class Natives {
    
    public native static int LibMain(String[] mserver);
       
    private static void OnMessage(String text,int level){
    	System.out.println("OnMessage Text:"+text+" level="+level);
    	Log.e("OnMessage", text+" level="+level);
    }
    
    public native static String getMcid();
    public native static String getServerUrl();
   
}
