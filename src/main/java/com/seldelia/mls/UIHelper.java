/*
 * Shows a short toast built from a string resource id.
 */
package com.seldelia.mls;

import android.content.Context;
import android.widget.Toast;

public class UIHelper {

    public static void ToastMessage(Context cont, int msg) {
        Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
    }
}
