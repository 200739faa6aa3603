/*
 * Names the ad placements; CONTENT is the only one, and the class cannot be instantiated.
 */
package com.mivorio.dev403604.app1024675;

final class AdConfig
{
    enum AdPlacement
    {
        CONTENT
    }

    private AdConfig()
    {
    }
}
