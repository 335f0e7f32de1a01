/*
 * Exposes one shared TextureLoaderService through static methods. One of the InitialiseFromJava
 * overloads must run first, and it picks either a stream-provider source or an asset-manager
 * source. Each later call replaces the shared service.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.content.res.AssetManager;

import java.io.IOException;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.IImageStreamProvider;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.TextureLoaderService;

public class TextureLoaderAdapter
{
	private static TextureLoaderService service;

	public static void InitialiseFromJava(IImageStreamProvider imageStreamProvider)
	{
		service = new TextureLoaderService (imageStreamProvider);
	}

	public static void InitialiseFromJava(AssetManager assetManager)
	{
		service = new TextureLoaderService (assetManager);
	}

	/**
	 * If no initialiser has run yet, service is null and this throws NullPointerException.
	 */
	public static TextureDto Load(String filename) throws IOException
	{
		return service.load (filename);
	}

	public static TextureDto LoadAlphaMasked(String filename, String alphaFileName) throws IOException
	{
		return service.load_AlphaMasked (filename, alphaFileName);
	}
}
