package com.evsavo.root.ublock.Array;

/**
 * A local video of the playlist.
 */
public class getVideo {
    public getVideo() {
    }
}
