/*
 * Holds the app's custom permission names, one string constant per permission, in a nested class
 * laid out like Android's generated Manifest.permission.
 */
package com.norlanix.manping;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.norlanix.manping.permission.C2D_MESSAGE";
        public static final String MM_MESSAGE = "com.norlanix.manping.permission.MM_MESSAGE";
        public static final String MMOAUTH_CALLBACK = "com.norlanix.manping.permission.MMOAUTH_CALLBACK";
        public static final String SHARE_ICONS = "com.norlanix.manping.permission.SHARE_ICONS";
    }
}
