package com.idragoncheats.studiopro.adrt;

import android.content.Context;

/**
 * Stand-in for an IDE's debug-log hook, whose host program is not here and which no registry
 * serves. The app calls it first thing in its onCreate methods; it reads and sends nothing.
 */
public class ADRTLogCatReader {

    public static void onContext(Context context, String debuggerPackageName) {
    }
}
