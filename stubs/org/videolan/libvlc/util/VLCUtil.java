// Stand-in for LibVLC's VLCUtil (the video renderer is not rebuilt; see README): it does not probe
// the CPU, so no machine specs are known and callers keep their default.
package org.videolan.libvlc.util;

public class VLCUtil {
    public static class MachineSpecs {
        public boolean hasArmV6;
        public boolean hasArmV7;
        public boolean hasMips;
        public float frequency;
        public float bogoMIPS;
        public int processors;
    }

    public static MachineSpecs getMachineSpecs() {
        return null;
    }
}
