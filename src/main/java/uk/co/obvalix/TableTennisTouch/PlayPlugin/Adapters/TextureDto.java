package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import java.nio.ByteBuffer;

public class TextureDto
{
	/**
	 * The pixel data that Pointer addresses, held so that it is not freed while the texture is in use.
	 */
	public ByteBuffer Buffer;
	public int Channels;	// Amount of channels in the output pixels. e.g. 4 channels would be RGBA
	public int Height;
	public int Length;		// Number of bytes
	public String Name;
	/**
	 * Native address of the pixel data. Read it together with Length.
	 */
	public long Pointer;
 	/**
 	 * False for the 1x1 error texture, which still carries usable pixels.
 	 */
 	public boolean Success;
	public int Width;

	@Override
	protected void finalize () throws Throwable {
		super.finalize ();
	}
}
