/*
 * Robolectric tests for TextureLoaderAdapter, which decodes images into a TextureDto with success
 * flag, channel count, size, byte length and a pointer to the pixels. Images come from file paths,
 * from a stream source set with InitialiseFromJava, from the APK, or from the main expansion file
 * when it is a valid zip. A failed load gives a 1 × 1 error texture with Success false.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import sun.misc.Unsafe;

import uk.co.obvalix.TableTennisTouch.Game;

@RunWith(RobolectricTestRunner.class)
public class TextureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The image is blank at the given size and pixel type, and its format is taken from the last
     * three characters of the name, such as "png" or "jpg".
     */
    private String image(String name, int type, int width, int height) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(width, height, type), name.substring(name.length() - 3), file);
        return file.getAbsolutePath();
    }

    /**
     * Length must be channels × width × height; for a 4 × 2 colour image that is 4 × 4 × 2 = 32
     * bytes.
     */
    private static void assertTexture(TextureDto texture, int channels, int width, int height) {
        assertTrue(texture.Success);
        assertEquals(channels, texture.Channels);
        assertEquals(width, texture.Width);
        assertEquals(height, texture.Height);
        assertEquals(channels * width * height, texture.Length);
        assertTrue(texture.Pointer != 0);
    }

    @Test
    public void imagesLoadWithTheirChannels() throws Exception {
        Game.launch();
        // Channels follow the decoded type: ARGB gives 4, grey gives 1 and the RGB JPEG gives 3.
        assertTexture(TextureLoaderAdapter.Load(image("colour.png", BufferedImage.TYPE_INT_ARGB, 4, 2)), 4, 4, 2);
        assertTexture(TextureLoaderAdapter.Load(image("grey.png", BufferedImage.TYPE_BYTE_GRAY, 4, 2)), 1, 4, 2);
        assertTexture(TextureLoaderAdapter.Load(image("photo.jpg", BufferedImage.TYPE_INT_RGB, 4, 2)), 3, 4, 2);

        // An RGB image with a grey mask gives 4 channels, the mask adding the alpha channel.
        TextureDto masked = TextureLoaderAdapter.LoadAlphaMasked(image("main.png", BufferedImage.TYPE_INT_RGB, 4, 2), image("mask.png", BufferedImage.TYPE_BYTE_GRAY, 4, 2));
        assertTexture(masked, 4, 4, 2);
    }

    @Test
    public void failuresGiveTheErrorTexture() throws Exception {
        Game.launch();
        TextureDto missing = TextureLoaderAdapter.Load("/no/such/ball.png");
        assertFalse(missing.Success);
        assertEquals(1, missing.Width);
        assertEquals(1, missing.Height);
        // The error texture's 4 bytes are one pixel of 4 channels.
        assertEquals(4, missing.Length);
        // The game's native side reads the pixels at Pointer for as long as it holds the texture.
        System.gc();
        Thread.sleep(200);
        // Unsafe is reached through its private static field because its public getter refuses
        // callers outside the boot class path.
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe memory = (Unsafe) theUnsafe.get(null);
        // getInt reads the first four bytes at Pointer as one int in the platform's byte order.
        assertEquals(0xFFFF0096, memory.getInt(missing.Pointer));

        // The mask must be the size of the image.
        TextureDto mismatched = TextureLoaderAdapter.LoadAlphaMasked(image("main.png", BufferedImage.TYPE_INT_RGB, 4, 2), image("mask.png", BufferedImage.TYPE_BYTE_GRAY, 2, 2));
        // A 2 × 2 mask against a 4 × 2 image fails, and the error texture comes back.
        assertFalse(mismatched.Success);
        assertEquals(1, mismatched.Width);
    }

    @Test
    public void everyTextureStreamIsClosed() throws Exception {
        Game.launch();
        byte[] png = Files.readAllBytes(new File(image("a.png", BufferedImage.TYPE_INT_ARGB, 2, 2)).toPath());
        // A one-element array lets the lambda and the anonymous stream change the shared count.
        int[] openStreams = new int[1];
        // The source returns null for any name starting "missing", counts each stream it opens and
        // uncounts each close.
        TextureLoaderAdapter.InitialiseFromJava(name -> {
            if (name.startsWith("missing")) return null;
            openStreams[0]++;
            return new ByteArrayInputStream(png) {
                @Override
                public void close() {
                    openStreams[0]--;
                }
            };
        });
        assertTrue(TextureLoaderAdapter.Load("a.png").Success);
        assertTrue(TextureLoaderAdapter.LoadAlphaMasked("b.png", "c.png").Success);
        // Here the main stream opens but the mask is missing, so the failure path must still close
        // the main stream.
        assertFalse(TextureLoaderAdapter.LoadAlphaMasked("d.png", "missing.png").Success);
        assertFalse(TextureLoaderAdapter.LoadAlphaMasked("missing.png", "e.png").Success);
        // A count of 0 means each stream that was opened was closed, on the failing paths too.
        assertEquals(0, openStreams[0]);
    }

    /** The device's shared storage, mounted, with the expansion file's place in its OBB folder. */
    private File expansionFile() throws Exception {
        ShadowEnvironment.addExternalDir(folder.newFolder("storage").getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obbDir = RuntimeEnvironment.getApplication().getObbDir();
        obbDir.mkdirs();
        // The name follows the expansion scheme main.<version code>.<package>.obb, here with
        // version code 1.
        return new File(obbDir, "main.1.uk.co.obvalix.TableTennisTouch.obb");
    }

    @Test
    public void texturesComeFromTheApkWhenTheExpansionFileIsNoZip() throws Exception {
        // The expansion file is written before launch, so the loader finds it at start; its text
        // is not a zip, so textures come from the APK.
        Files.write(expansionFile().toPath(), "not a zip".getBytes());
        Game.launch();
        // textures/ball.png comes from the APK assets as a 2 × 2 image with 4 channels.
        assertTexture(TextureLoaderAdapter.Load("textures/ball.png"), 4, 2, 2);
    }

    @Test
    public void texturesComeFromTheExpansionFile() throws Exception {
        File obb = expansionFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // The entry sits under "assets/" but is loaded below as "court.png", so the loader
            // adds that prefix when it looks in the zip.
            zip.putNextEntry(new ZipEntry("assets/court.png"));
            zip.write(Files.readAllBytes(new File(image("court.png", BufferedImage.TYPE_BYTE_GRAY, 8, 4)).toPath()));
        }
        Game.launch();
        assertTexture(TextureLoaderAdapter.Load("court.png"), 1, 8, 4);
        // With a valid expansion zip, the APK texture is not found, so lookups use only the zip.
        assertFalse(TextureLoaderAdapter.Load("textures/ball.png").Success);
    }
}
