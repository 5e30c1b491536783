// Stand-in for the cocos2d engine: sprite frames read from plist assets, found by frame name.
package org.cocos2d.nodes;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CCSpriteFrameCache {
	private static final CCSpriteFrameCache shared = new CCSpriteFrameCache();
	private final HashMap<String, CCSpriteFrame> frames = new HashMap<String, CCSpriteFrame>();

	public static CCSpriteFrameCache sharedSpriteFrameCache() {
		return shared;
	}

	/** Reads the frames dict ("name.png" -> {frame = "{{x,y},{w,h}}"}) and the metadata's textureFileName. */
	@SuppressWarnings("unchecked")
	public void addSpriteFrames(String plist) {
		Map<String, Object> root;
		try (InputStream in = CCDirector.sharedDirector().getActivity().getAssets().open(plist)) {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			p.nextTag(); // <plist>
			p.nextTag(); // <dict>
			root = (Map<String, Object>) read(p);
		} catch (IOException | XmlPullParserException e) {
			throw new RuntimeException(plist, e);
		}
		Map<String, Object> meta = (Map<String, Object>) root.get("metadata");
		String tex = meta != null && meta.get("textureFileName") != null
				? plist.substring(0, plist.lastIndexOf('/') + 1) + meta.get("textureFileName")
				: plist.substring(0, plist.lastIndexOf('.')) + ".png";
		CCTexture2D texture = CCTexture2D.load(tex);
		for (Map.Entry<String, Object> e : ((Map<String, Object>) root.get("frames")).entrySet()) {
			// Only each frame's rectangle is read, and keys such as offset, rotated and sourceSize
			// are ignored, whereas cocos2d's cache uses them for trimmed and rotated frames.
			String[] v = ((String) ((Map<String, Object>) e.getValue()).get("frame")).replaceAll("[{} ]", "").split(",");
			CGRect r = CGRect.make(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]));
			frames.put(e.getKey(), CCSpriteFrame.frame(texture, r, CGPoint.ccp(0, 0)));
		}
	}

	/** Reads the plist value at the current start tag; a dict becomes a Map, other values their text. */
	private static Object read(XmlPullParser p) throws IOException, XmlPullParserException {
		String tag = p.getName();
		if (tag.equals("dict")) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			String key = null;
			while (p.nextTag() == XmlPullParser.START_TAG) {
				if (p.getName().equals("key"))
					key = p.nextText();
				else
					m.put(key, read(p));
			}
			return m;
		}
		if (tag.equals("array")) {
			while (p.nextTag() == XmlPullParser.START_TAG)
				read(p);
			return null;
		}
		if (tag.equals("true") || tag.equals("false")) {
			p.nextTag();
			return tag;
		}
		return p.nextText();
	}

	public CCSpriteFrame spriteFrameByName(String name) {
		return frames.get(name);
	}
}
