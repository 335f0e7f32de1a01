/*
 * Adapts an Android AssetManager to IImageStreamProvider, so a TextureLoaderService built with a
 * provider can still open images from the app's assets by path.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetManagerImageStreamProvider implements IImageStreamProvider
{
    private final AssetManager assetManager;

    public AssetManagerImageStreamProvider(AssetManager assetManager)
    {
        this.assetManager = assetManager;
    }

    @Override
    public InputStream Get(String path) throws IOException {
        return assetManager.open (path);
    }
}
