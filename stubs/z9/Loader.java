// Stand-in for the code protector's runtime (z9.Loader), whose native library binds the native
// bodies of com.prinevia.zdetection.internal.*. Those bodies are not available: binding does
// nothing here, and calling one of the native methods throws UnsatisfiedLinkError.
package z9;

public class Loader {
    public static void l(int classId) {
    }
}
