// Stand-in for LibVLC's event base class (the video renderer is not rebuilt; see README).
package org.videolan.libvlc;

/** An event a player or a media reports to its listener; type says which. */
public abstract class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
