// Stand-in for the cocos2d engine: an image from the app's assets, loaded once per path.
package org.cocos2d.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class CCTexture2D {
	private static final HashMap<String, CCTexture2D> cache = new HashMap<String, CCTexture2D>();
	private final Bitmap bitmap;

	private CCTexture2D(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Textures are cached here, keyed by path, and are never removed, whereas in cocos2d
	 * CCTextureCache does the caching and can drop textures.
	 */
	public static CCTexture2D load(String path) {
		CCTexture2D t = cache.get(path);
		if (t == null) {
			try (InputStream in = CCDirector.sharedDirector().getActivity().getAssets().open(path)) {
				t = new CCTexture2D(BitmapFactory.decodeStream(in));
			} catch (IOException e) {
				throw new RuntimeException(path, e);
			}
			cache.put(path, t);
		}
		return t;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public float getWidth() {
		return bitmap.getWidth();
	}

	public float getHeight() {
		return bitmap.getHeight();
	}
}
