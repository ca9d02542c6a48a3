/*
 * Sets up the application so that the scanned device list holds one device name, replacing
 * whatever the field held after the base onCreate.
 */
package com.valretor.VicoViewer;

import android.util.Log;

import com.cydenia.kvideo.baseclass.TekFinderApplication;

import java.util.ArrayList;

public class MainApplication extends TekFinderApplication 
{
    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        //Adds devices to be scanned
        
        Log.d("MAINAPP", "Inside mainApplication.  Updating device list");
        
        mApplicationDevices = new ArrayList<String>();

        mApplicationDevices.add("Vico-WF1");
    }
}
