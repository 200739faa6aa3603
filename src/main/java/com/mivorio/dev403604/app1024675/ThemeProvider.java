package com.mivorio.dev403604.app1024675;

import android.content.Context;

final class ThemeProvider
{
    private ThemeProvider()
    {
    }

    /** The theme the app declares in its manifest. */
    static int getThemeId(Context context)
    {
        return context.getApplicationInfo().theme;
    }
}
