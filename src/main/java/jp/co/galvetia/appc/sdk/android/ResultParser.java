package jp.co.galvetia.appc.sdk.android;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an appC API answer:
 * &lt;result&gt;&lt;status&gt;200&lt;/status&gt;&lt;command&gt;0&lt;/command&gt;&lt;gid&gt;..&lt;/gid&gt;
 * &lt;app&gt;&lt;package&gt;..&lt;/package&gt;&lt;title&gt;..&lt;/title&gt;&lt;ad_apps_id&gt;..&lt;/ad_apps_id&gt;&lt;/app&gt;...&lt;/result&gt;.
 * Each element under the root is kept by its name; each element of the n-th app (from 0) as
 * name_n, e.g. title_0; app_count holds the number of apps.
 */
public class ResultParser {

	private HashMap<String, String> mResult = new HashMap<String, String>();

	public ResultParser(Context context) {
	}

	public void parseListXml(String xml) throws XmlPullParserException, IOException {
		HashMap<String, String> result = new HashMap<String, String>();
		mResult = result;
		int app = -1;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (parser.getDepth() == 2 && tag.equals("app")) {
					app++;
				} else if (parser.getDepth() == 2) {
					result.put(tag, parser.nextText());
				} else if (parser.getDepth() == 3 && app >= 0) {
					result.put(tag + "_" + app, parser.nextText());
				}
			}
			eventType = parser.next();
		}
		result.put("app_count", String.valueOf(app + 1));
	}

	public HashMap<String, String> getResult() {
		return mResult;
	}
}
