package com.zalrezo.mobileanjian.ipc;

import android.content.Context;

public class ResourceUtil {
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
