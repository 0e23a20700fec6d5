// Stand-in for the SDK's native cloud client (com.prinevia.zips.Zcloud). Loading it loads the
// native library in the real SDK; the engine stand-in (a5.NativeBridge) needs no loading.
package com.prinevia.zips;

public class Zcloud {
    public static void no_op_load() {
    }
}
