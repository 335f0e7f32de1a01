package uk.co.obvalix.TableTennisTouch.PlayCommons;

public class Glue {
    static {
        // Loading in the static initializer binds the native method before any call.
        System.loadLibrary("glue");
    }

    public static native void Multiplayer_MessageReceived(byte[] msg, int size);
}
