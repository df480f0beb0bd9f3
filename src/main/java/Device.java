/**
 * Keeps the depth passed to setDepth in a static field.
 */
final class Device {
    static int depth;

    static void setDepth( int depth ) {
        Device.depth = depth;
    }
}
