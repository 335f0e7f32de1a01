/*
 * Declares native entry points backed by the "glue" library, which the static initializer loads
 * when the class is first initialized, so it loads before any of these methods runs.
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons;

import java.nio.ByteBuffer;

public class Glue {
    static {
        System.loadLibrary("glue");
    }

    public static native void Multiplayer_MessageReceived(byte[] msg, int size);

    public static native long TextureLoader_GetPointerToBuffer(ByteBuffer buffer);

    public static native void TextureLoader_Process1Channel(ByteBuffer buffer, int pixels);

    public static native void TextureLoader_Process3Channels(ByteBuffer buffer, int pixels);
}
