package com.mivorio.dev403604.app1024675;

import java.util.List;

/** The playable entries of a fetched playlist, in its order. */
final class PlaylistResult
{
    final List<String> entries;

    PlaylistResult(List<String> entries)
    {
        this.entries = entries;
    }
}
