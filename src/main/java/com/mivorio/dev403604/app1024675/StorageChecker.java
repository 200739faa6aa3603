package com.mivorio.dev403604.app1024675;

import android.os.Environment;

final class StorageChecker
{
    private StorageChecker()
    {
    }

    /** True when external storage, where the audio cache lives, is mounted. */
    static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
