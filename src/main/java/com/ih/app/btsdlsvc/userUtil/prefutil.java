/*
 * Opens the private shared-preferences file named "SAMSUNG_DOOR" for the given context.
 */
package com.ih.app.btsdlsvc.userUtil;

import android.content.Context;

public class prefutil {
    public static void setCheckPassWord(Context context)
    {
        // The returned preferences object is not kept or written to.
        context.getSharedPreferences("SAMSUNG_DOOR", Context.MODE_PRIVATE);

    }
}
