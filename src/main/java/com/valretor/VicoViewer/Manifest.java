/*
 * Holds the app's custom permission name as a string constant.
 */
package com.valretor.VicoViewer;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="com.valretor.vicoviewerv2.permission.C2D_MESSAGE";
    }
}
