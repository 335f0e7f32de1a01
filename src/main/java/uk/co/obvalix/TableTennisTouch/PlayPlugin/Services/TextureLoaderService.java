/*
 * Decodes images from absolute file paths, Android assets or an injected stream provider into
 * direct pixel buffers, and wraps each in a TextureDto with its size, channel count and a native
 * pointer obtained through Glue. load decodes one image, takes its channel count from the
 * extension and the PNG header, then passes the buffer to a per-channel routine. load_AlphaMasked
 * decodes two images of the same size and merges the second into the first's alpha. Every failure
 * path logs and returns a 1x1 error texture with Success false.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.TextureDto;
import uk.co.obvalix.TableTennisTouch.PlayCommons.Glue;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

public class TextureLoaderService 
{
	/**
	 * Set by whichever constructor runs: obb reads through imageStreamProvider and fatApk through
	 * assetManager, and the other source field stays null.
	 */
	private final mode _mode;
	private enum mode {fatApk, obb};

	private AssetManager assetManager;
	private IImageStreamProvider imageStreamProvider;

	// Used when reading from an OBB
	public TextureLoaderService(IImageStreamProvider imageStreamProvider)
	{
		this.imageStreamProvider = imageStreamProvider;
		_mode = mode.obb;
	}

	public TextureLoaderService(AssetManager assetManager)
	{
		this.assetManager = assetManager;
		_mode = mode.fatApk;
	}
	
	public TextureDto load(String filename) throws IOException
	{
		// Attempt to open the file
		InputStream stream = loadTexture (filename);
		
		if (stream == null)
		{
			PluginHelpers.Log ("******************************** Stream was null for " + filename + " *********************************");
			return createErrorTexture();
		}

		// Create bitmap of the texture
		Bitmap bitmap = BitmapFactory.decodeStream (stream);
		
		if (bitmap == null)
		{
			PluginHelpers.Log ("******************************** Bitmap was null for " + filename + " *********************************");			
			stream.close ();
			return createErrorTexture();
		}
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Uses the last three characters, lowercased, so "Ball.PNG" gives "png" and "x.jpeg" gives
		// "peg", which getChannels treats as three channels.
		String extension = filename.substring (filename.length() -3).toLowerCase();

		byte channels = 0;

		try
		{
			// This runs after decoding, so it relies on reset rewinding the stream; the finally
			// block closes the stream whether or not detection succeeds.
			channels = getChannels (extension, stream);
		}
		catch (IOException e)
		{
			PluginHelpers.Log ("******************************** Couldn't detect the number of channels for " + filename + " *********************************");			
			PluginHelpers.LogError(e.getMessage());
			return createErrorTexture ();
		}
		finally
		{
			stream.close ();
		}

		// Copy bitmap into byte buffer
		ByteBuffer buffer = ByteBuffer.allocateDirect (bitmap.getByteCount ());
		bitmap.copyPixelsToBuffer (buffer);
		bitmap.recycle ();

		TextureDto textureDto;
		
		// Process pixels in the buffer and obtain the pointer and length
		if (channels == 1) {
			textureDto = process1Channel(width, height, buffer);
		}
		else if (channels == 3) {
			textureDto = process3Channels(width, height, buffer);
		}
		else if (channels == 4) {
			textureDto = process4Channels(width, height, buffer);
		}
		else
		{
			PluginHelpers.Log("Unsupported # of channels: " + channels);
			textureDto = createErrorTexture ();
		}

		textureDto.Name = filename;

		return textureDto;
	}

	public TextureDto load_AlphaMasked(String filename, String alphaFileName) throws IOException
	{
		// Attempt to open the file
		InputStream stream = loadTexture (filename);
		InputStream streamAlpha = loadTexture (alphaFileName);

		// Both streams are opened before either is checked, so whichever one did open is closed
		// before the error return.
		if (stream == null)
		{
			PluginHelpers.Log ("******************************** Stream was null for " + filename + " *********************************");
			if (streamAlpha != null) streamAlpha.close ();
			return createErrorTexture();
		}

		if (streamAlpha == null)
		{
			PluginHelpers.Log ("******************************** Stream was null for " + alphaFileName + " *********************************");
			stream.close ();
			return createErrorTexture();
		}

		// Create bitmap of the main texture
		Bitmap bitmap = BitmapFactory.decodeStream (stream);
		Bitmap bitmapAlpha = BitmapFactory.decodeStream (streamAlpha);
		stream.close ();
		streamAlpha.close ();

		if (bitmap == null)
		{
			PluginHelpers.Log ("******************************** Bitmap was null for " + filename + " *********************************");
			return createErrorTexture();
		}

		if (bitmapAlpha == null)
		{
			PluginHelpers.Log ("******************************** Bitmap was null for " + alphaFileName + " *********************************");
			return createErrorTexture();
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int widthAlpha = bitmapAlpha.getWidth();
		int heightAlpha = bitmapAlpha.getHeight();

		// combine pairs pixels by index, so the sizes must match exactly; for example, 256x256
		// against 256x128 is rejected.
		if (width != widthAlpha || height != heightAlpha)
		{
			PluginHelpers.Log ("******************************** Main bitmap and alpha masked bitmap are of different size. " +
					    "(Main texture: " + filename + "  alpha masked: " + alphaFileName + ") *********************************");

			return createErrorTexture();
		}

		// Assumes four bytes per pixel in both bitmaps, so 64x32 gives 8192 bytes.
		int sizeOfTextures = width * height * 4;

		// Copy bitmaps into byte buffer
		ByteBuffer buffer = ByteBuffer.allocateDirect (sizeOfTextures);
		// Only the main buffer's address goes to native code, so the mask can live on the heap.
		ByteBuffer bufferAlpha = ByteBuffer.allocate (sizeOfTextures);

		bitmap.copyPixelsToBuffer (buffer);
		bitmapAlpha.copyPixelsToBuffer (bufferAlpha);

		bitmap.recycle ();
		bitmapAlpha.recycle ();

		TextureDto textureDto = combine (width, height, buffer, bufferAlpha);

		textureDto.Name = filename;

		return textureDto;
	}

	/**
	 * Pixel i's alpha byte at 4i+3 receives the mask byte at 4i, so pixel 2 copies index 8 into
	 * index 11. The last put leaves the position at length (16 for a 2x2 image), so flip sets the
	 * limit to length and the position to zero.
	 */
	private TextureDto combine(int width, int height, ByteBuffer buffer, ByteBuffer alphaBuffer) {
		TextureDto dto = new TextureDto();
		dto.Channels = 4;
		dto.Width = width;
		dto.Height = height;
		dto.Success = true;

		int totalPixels = width * height;
		int length = totalPixels * 4;

		int indexAlpha = 3;
		int indexAlphaMask = 0;

		// Copy the first byte of each mask pixel into the alpha byte of the main pixel
		for (int i = 0; i < totalPixels; i++)
		{
			((Buffer) buffer).position (indexAlpha);
			((Buffer) alphaBuffer).position (indexAlphaMask);

			buffer.put (alphaBuffer.get ());

			indexAlpha += 4;
			indexAlphaMask += 4;
		}

		dto.Pointer = Glue.TextureLoader_GetPointerToBuffer (buffer);
		dto.Buffer = buffer;

		dto.Length = length;

		// Flip the buffer
		((Buffer) buffer).flip ();

		return dto;
	}

	/**
	 * Every load failure returns this: a single four-byte pixel with Success false, which still
	 * carries a pointer and buffer like a real texture. The flip leaves position 0 and limit 4.
	 */
	private TextureDto createErrorTexture ()
	{
		TextureDto dto = new TextureDto();
		dto.Channels = 4;
		dto.Height = 1;
		dto.Success = false;
		dto.Width = 1;

		ByteBuffer errtex = ByteBuffer.allocateDirect (4);

		errtex.put ((byte) 0x96);     // r
		errtex.put ((byte) 0x00);     // g
		errtex.put ((byte) 0xFF);     // b
		errtex.put ((byte) 0xFF);     // a

		((Buffer) errtex).flip ();

		dto.Length = 4;
		dto.Pointer = Glue.TextureLoader_GetPointerToBuffer (errtex);
		dto.Buffer = errtex;

		return dto;
	}

	/**
	 * Maps the PNG colour type to a channel count: 0 gives 1, 4 gives 2, 2 gives 3, and every
	 * other value, including palette type 3 and type 6, gives 4. Non-PNG extensions never read the
	 * stream and return 3.
	 */
	private byte getChannels(String extension, InputStream stream) throws IOException {

		if (extension.equals ("png"))
		{
			byte png_colour_code = getColourCodeFromPngHeader (stream);

			if (png_colour_code == 0)
			{
				return 1;
			}

			// The colour type is a number that denotes
			// how PNG data fields are interpreted. This
			// is used to determine how many channels
			// there are in the image.
			if (png_colour_code == 4)
			{
				return 2;
			}
			else if (png_colour_code == 2)
			{
				return 3;
			}
			else
			{
				return 4;
			}
		}

		// Jpeg
		return 3;
	}

	/**
	 * In a PNG, the 8 signature bytes, the IHDR length and type, width, height and bit depth add
	 * up to 25 bytes, so the next byte is the colour type. End of stream reads as -1, which the
	 * code counts as four channels.
	 */
	private byte getColourCodeFromPngHeader(InputStream stream) throws IOException {

		stream.reset ();
		stream.skip(25);
		byte png_colour_code = (byte)stream.read ();
		stream.reset ();

		return png_colour_code;
	}

	/**
	 * Any IOException is logged and turned into null, which both callers convert into the error
	 * texture.
	 */
	private InputStream loadTexture(String filename) {
		InputStream initfile = null;

		try {
			// Absolute paths are read fully into a ByteArrayInputStream, whose reset returns to
			// the start as getColourCodeFromPngHeader needs.
			if (filename.startsWith ("/"))
			{
				// Load from an absolute file path
				File f = new File(filename);
				FileInputStream fin = new FileInputStream(f);
				byte buffer[] = new byte[(int)f.length()];
				fin.read(buffer);
				fin.close();

				initfile = new ByteArrayInputStream(buffer);
			}
			else
			{
				initfile = getStream (filename);
			}

			return initfile;
		} catch (IOException io_ex) {
			PluginHelpers.Log ("******************************** Couldn't load " + filename + " *********************************");
			PluginHelpers.LogError(io_ex.getMessage());
			return null;
		}
	}

	private InputStream getStream(String filename) throws IOException {

		InputStream stream;

		// _mode is final and set by both constructors, so with the current enum the default branch
		// is never reached.
		switch (_mode)
		{
			case obb:
				stream = imageStreamProvider.Get(filename);
			break;

			case fatApk:
				stream = assetManager.open (filename);
			break;

			default:
				throw new IOException(String.format("No stream provider found for %s", _mode));
		}

		return stream;
	}

	private TextureDto process1Channel(int width, int height, ByteBuffer buffer) {
		TextureDto dto = new TextureDto();
		dto.Channels = 1;
		dto.Width = width;
		dto.Height = height;
		dto.Success = true;

		int length = width * height;

		// Glue receives the byte count, which for one channel equals the pixel count, so 100x50
		// gives 5000.
		Glue.TextureLoader_Process1Channel(buffer, length);

		dto.Pointer = Glue.TextureLoader_GetPointerToBuffer(buffer);
		dto.Buffer = buffer;
		dto.Length = length;

		return dto;
	}

	private TextureDto process3Channels(int width, int height, ByteBuffer buffer) {
		TextureDto dto = new TextureDto();
		dto.Channels = 3;
		dto.Width = width;
		dto.Height = height;
		dto.Success = true;

		int totalPixels = width * height;
		// Length counts three bytes per pixel, so 256x128 gives 98304, while Glue below receives
		// the pixel count, 32768.
		int length = dto.Channels * totalPixels;

		Glue.TextureLoader_Process3Channels(buffer, totalPixels);

		dto.Pointer = Glue.TextureLoader_GetPointerToBuffer(buffer);
		dto.Buffer = buffer;

		dto.Length = length;

		return dto;
	}

	private TextureDto process4Channels(int width, int height, ByteBuffer buffer) {
		TextureDto dto = new TextureDto();
		dto.Channels = 4;
		dto.Width = width;
		dto.Height = height;
		dto.Success = true;
		// The buffer is used exactly as the bitmap copy filled it, with no Glue processing step.
		dto.Length = width * height * dto.Channels;
		dto.Pointer = Glue.TextureLoader_GetPointerToBuffer(buffer);
		dto.Buffer = buffer;

		return dto;
	}
}
