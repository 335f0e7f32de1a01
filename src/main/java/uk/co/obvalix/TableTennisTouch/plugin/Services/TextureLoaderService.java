/*
 * Loads an image by name from an absolute file path, an asset or a supplied stream provider,
 * decodes it with BitmapFactory and returns a TextureDto holding a direct pixel buffer, its size
 * and a native pointer from Glue. The constructor used fixes the mode, which decides in getStream
 * whether relative names go to the AssetManager or the IImageStreamProvider. load reads the PNG
 * header to choose a channel count and hands the pixels to a per-channel routine, while
 * load_AlphaMasked merges two same-sized images into one 4-channel texture. Most failures return a
 * 1x1 error texture with Success false rather than throwing.
 */
package uk.co.obvalix.TableTennisTouch.plugin.Services;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import uk.co.obvalix.TableTennisTouch.plugin.Adapters.TextureDto;
import uk.co.obvalix.TableTennisTouch.plugin.Glue;
import uk.co.obvalix.TableTennisTouch.plugin.PluginHelpers;

public class TextureLoaderService {
    /**
     * Set once by each constructor; only the matching one of imageStreamProvider and assetManager
     * is non-null.
     */
    private final mode _mode;

    private IImageStreamProvider imageStreamProvider;
    private AssetManager assetManager;

    public TextureLoaderService(IImageStreamProvider imageStreamProvider) {
        this.imageStreamProvider = imageStreamProvider;
        this._mode = mode.obb;
    }

    public TextureLoaderService(AssetManager assetManager) {
        this.assetManager = assetManager;
        this._mode = mode.fatApk;
    }

    public TextureDto load(String filename) throws IOException {

        // loadTexture returns null on an I/O error instead of throwing, which leads to the error
        // texture here.
        InputStream is = loadTexture(filename);
        if (is == null) {
            PluginHelpers.Log("******************************** Stream was null for " + filename + " *********************************");
            return createErrorTexture();
        }

        // Decoding consumes the stream before the channel check, so the header read later has to
        // rewind it with reset.
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        if (bitmap == null) {
            PluginHelpers.Log("******************************** Bitmap was null for " + filename + " *********************************");
            is.close();
            return createErrorTexture();
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Takes the last three characters lower-cased: a.PNG gives png, while x.jpeg gives peg and
        // is treated as 3 channels; names shorter than three characters make substring throw.
        String extension = filename.substring(filename.length() - 3).toLowerCase();
        byte channels;

        try {
            channels = getChannels(extension, is);
        } catch (IOException e) {
            PluginHelpers.Log("******************************** Couldn't detect the number of channels for " + filename + " *********************************");
            PluginHelpers.LogError(e.getMessage());
            return createErrorTexture();
        } finally {
            // The finally closes the stream on both the success path and the error path.
            is.close();
        }

        // Direct buffer sized to the decoded bitmap; every buffer handed to Glue in this class is
        // allocated direct.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);

        TextureDto dto;

        // A 2-channel result from getChannels (PNG colour type 4) reaches the last branch and
        // yields the error texture, which still gets the name below.
        if (channels == 1)
            dto = process1Channel(width, height, buffer);
        else if (channels == 3)
            dto = process3Channels(width, height, buffer);
        else if (channels == 4)
            dto = process4Channels(width, height, buffer);
        else {
            PluginHelpers.Log("Unsupported # of channels: " + channels);
            dto = createErrorTexture();
        }

        dto.Name = filename;

        return dto;
    }

    public TextureDto load_AlphaMasked(String mainName, String alphaName) throws IOException {

        // loading the main texture and the alpha masked texture

        InputStream mainIs = loadTexture(mainName);
        // Both streams are opened before either is checked, so each early return closes the other
        // one if it was opened.
        InputStream alphaIs = loadTexture(alphaName);

        if (mainIs == null) {
            PluginHelpers.Log("******************************** Stream was null for " + mainName + " *********************************");
            if (alphaIs != null) alphaIs.close();
            return createErrorTexture();
        }

        if (alphaIs == null) {
            PluginHelpers.Log("******************************** Stream was null for " + alphaName + " *********************************");
            mainIs.close();
            return createErrorTexture();
        }

        Bitmap mainBitmap = BitmapFactory.decodeStream(mainIs);
        Bitmap alphaBitmap = BitmapFactory.decodeStream(alphaIs);
        mainIs.close();
        alphaIs.close();

        if (mainBitmap == null) {
            PluginHelpers.Log("******************************** Bitmap was null for " + mainName + " *********************************");
            return createErrorTexture();
        }

        if (alphaBitmap == null) {
            PluginHelpers.Log("******************************** Bitmap was null for " + alphaName + " *********************************");
            return createErrorTexture();
        }

        int widthMain = mainBitmap.getWidth();
        int heightMain = mainBitmap.getHeight();

        int widthAlpha = alphaBitmap.getWidth();
        int heightAlpha = alphaBitmap.getHeight();

        TextureDto dto;

        if ((widthMain != widthAlpha) || (heightMain != heightAlpha)) {
            PluginHelpers.Log("******************************** Main bitmap and alpha masked bitmap are of different size. " +
                    "(Main texture: " + mainName + "  alpha masked: " + alphaName + ") " +
                    "*********************************");
            return createErrorTexture();
        }

        // creating the buffers

        ByteBuffer buffer = ByteBuffer.allocateDirect(widthMain * heightMain * 4);
        ByteBuffer alphaBuffer = ByteBuffer.allocate(buffer.capacity());

        mainBitmap.copyPixelsToBuffer(buffer);
        alphaBitmap.copyPixelsToBuffer(alphaBuffer);

        // now combine

        dto = combine(widthMain, heightMain, buffer, alphaBuffer);
        dto.Name = mainName;

        return dto;
    }

    /**
     * Steps through both buffers 4 bytes at a time, writing each alpha pixel's first byte to
     * offset 3 of the main pixel; for two pixels the writes go to 3 and 7 from reads at 0 and 4.
     * The last put leaves the position at width*height*4, so flip sets the limit to that byte
     * count and rewinds to 0.
     */
    private TextureDto combine(int width, int height, ByteBuffer buffer, ByteBuffer alphaBuffer) {
        // copy the first byte of each alphaBuffer pixel into the alpha byte of the matching buffer pixel

        TextureDto dto = new TextureDto();

        dto.Channels = 4;
        dto.Width = width;
        dto.Height = height;
        dto.Success = true;
        int bytesPerPixel = 4;

        int pixelCount = (width * height);
        int byteCount = pixelCount * bytesPerPixel;

        int bufferPosition = bytesPerPixel - 1;
        int alphaPosition = 0;

        for (int i = 0; i < pixelCount; i++) {
            // e.g. 1st pixel position for buffer is 3, for alpha buffer it's 0
            buffer.position(bufferPosition);
            alphaBuffer.position(alphaPosition);
            buffer.put(alphaBuffer.get());

            // new position
            bufferPosition += bytesPerPixel;
            alphaPosition += bytesPerPixel;
        }

        dto.Pointer = Glue.TextureLoader_GetPointerToBuffer(buffer);
        dto.Length = byteCount;
        dto.Buffer = buffer;
        buffer.flip();
        return dto;
    }

    private TextureDto createErrorTexture() {

        TextureDto dto;

        dto = new TextureDto();
        // A 1x1, 4-channel texture with Success false, so callers still get uploadable data and
        // can check the flag.
        dto.Channels = 4;
        dto.Height = 1;
        dto.Success = false;
        dto.Width = 1;

        // Buffer holds the pixels so that they live as long as the texture; Pointer and Length 4
        // describe them.
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        bb.put((byte) 150); // R
        bb.put((byte) 0); // G
        bb.put((byte) 255); // B
        bb.put((byte) 255); // A
        // After four puts, flip rewinds to 0 with a limit of 4.
        bb.flip();

        dto.Length = bb.capacity();
        dto.Pointer = Glue.TextureLoader_GetPointerToBuffer(bb);
        dto.Buffer = bb;
        return dto;
    }

    private byte getChannels(String extension, InputStream is) throws IOException {
        // Maps PNG colour types to channel counts: 0 (grey) gives 1, 4 (grey with alpha) gives 2,
        // 2 (RGB) gives 3, and anything else, including 6 (RGBA) and 3 (palette), gives 4.
        if (extension.equals("png")) {
            byte colourCode = getColourCodeFromPngHeader(is);
            if (colourCode == 0)
                return 1;
            else if (colourCode == 4)
                return 2;
            else if (colourCode == 2)
                return 3;
            else
                return 4;
        }
        // other formats are assumed to have 3 channels
        return 3;
    }

    private byte getColourCodeFromPngHeader(InputStream is) throws IOException {
        // In the PNG layout, 8 signature bytes, the IHDR length and type (8), width and height (8)
        // and bit depth (1) precede the colour type. A read of -1 at the end of the stream casts
        // to byte -1 and so maps to 4 channels.
        is.reset();
        // the colour type byte of the IHDR chunk is at offset 25
        is.skip(25);
        byte colourCode = (byte) is.read();
        is.reset();
        return colourCode;
    }

    private InputStream loadTexture(String path) {
        try {
            if (path.startsWith("/")) {
                File file = new File(path);
                FileInputStream fis = new FileInputStream(file);
                // Absolute paths are read fully into memory, so the returned ByteArrayInputStream
                // supports the reset used by the header read.
                byte[] bytes = new byte[(int) file.length()];
                fis.read(bytes);
                fis.close();
                return new ByteArrayInputStream(bytes);
            } else {
                return getStream(path);
            }

        } catch (IOException e) {
            PluginHelpers.Log("******************************** Couldn't load " + path + " *********************************");
            PluginHelpers.LogError(e.getMessage());
            return null;
        }
    }

    private InputStream getStream(String path) throws IOException {
        switch (_mode) {
            case obb:
                return imageStreamProvider.Get(path);
            case fatApk:
                return assetManager.open(path);
        }
        // Reached only if no case matches; the compiler requires it because it does not treat an
        // enum switch as exhaustive.
        throw new IOException(String.format("No stream provider found for %s", _mode.toString()));
    }

    private TextureDto process1Channel(int width, int height, ByteBuffer buffer) {
        TextureDto dto = new TextureDto();
        dto.Channels = 1;
        dto.Width = width;
        dto.Height = height;
        dto.Success = true;
        int pixelCount = width * height;
        // Glue receives the buffer and the pixel count; Length is one byte per pixel, so a 4x4
        // image gives 16.
        Glue.TextureLoader_Process1Channel(buffer, pixelCount);
        dto.Pointer = Glue.TextureLoader_GetPointerToBuffer(buffer);
        dto.Length = pixelCount;
        dto.Buffer = buffer;
        return dto;
    }

    private TextureDto process3Channels(int width, int height, ByteBuffer buffer) {
        TextureDto dto = new TextureDto();
        dto.Channels = 3;
        dto.Width = width;
        dto.Height = height;
        dto.Success = true;
        int pixelCount = width * height;
        int byteCount = dto.Channels * pixelCount;
        // Length is 3 bytes per pixel, so a 4x4 image gives 48.
        Glue.TextureLoader_Process3Channels(buffer, pixelCount);
        dto.Pointer = Glue.TextureLoader_GetPointerToBuffer(buffer);
        dto.Length = byteCount;
        dto.Buffer = buffer;
        return dto;
    }

    private TextureDto process4Channels(int width, int height, ByteBuffer buffer) {
        TextureDto dto = new TextureDto();
        dto.Channels = 4;
        dto.Width = width;
        dto.Height = height;
        dto.Success = true;
        // No Glue processing here: the decoded buffer is exposed as it stands, at 4 bytes per
        // pixel.
        dto.Length = width * height * dto.Channels;
        dto.Buffer = buffer;
        dto.Pointer = Glue.TextureLoader_GetPointerToBuffer(dto.Buffer);
        return dto;
    }

    private enum mode {
        fatApk,
        obb
    }


}
