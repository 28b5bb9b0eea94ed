/*
 * Streams page records from an XML file with a pull parser. parse requires a root element named
 * root. For each pageInfo child it builds a new PageInfo from the page, volume, positionStart and
 * positionEnd elements and hands it to the listener once complete. Other elements under root are
 * skipped whole, and the receiver's own fields are never filled.
 */
package app.book2;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PageInfo implements Serializable {

	public String pageType;
	public String title;
	public int start;
	public int end;

	public void parse(String inputFile, PageInfoListener listener)
			throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();

		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new FileInputStream(new File(inputFile)), null);
		parser.nextTag();

		List<PageInfo> entries = new ArrayList<PageInfo>();

		parser.require(XmlPullParser.START_TAG, null, "root");
		// The loop ends at the first end tag at this level, which is root's closing tag.
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name.equals("pageInfo")) {
				parser.require(XmlPullParser.START_TAG, null, "pageInfo");

				PageInfo entry = new PageInfo();

				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					String tagName = parser.getName();
					if (tagName.equals("page")) {
						entry.pageType = readText(parser, "page");
					} else if (tagName.equals("volume")) {
						entry.title = readText(parser, "volume");
					} else if (tagName.equals("positionStart")) {
						// An empty element makes readText return "", and parseInt then throws
						// NumberFormatException. For example, <positionStart>120</positionStart>
						// gives 120.
						entry.start = Integer.parseInt(readText(parser,
								"positionStart"));
					} else if (tagName.equals("positionEnd")) {
						entry.end = Integer.parseInt(readText(parser,
								"positionEnd"));
					}

				}
				listener.onPageInfo(entry);
			} else {
				// Skips an unknown element together with its children
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					throw new IllegalStateException();
				}
				// Depth starts at 1 for the skipped start tag. For <a><b/></a> it goes 1, 2, 1, 0
				// and stops on a's end tag.
				int depth = 1;
				while (depth != 0) {
					switch (parser.next()) {
					case XmlPullParser.END_TAG:
						depth--;
						break;
					case XmlPullParser.START_TAG:
						depth++;
						break;
					}
				}
			}

		}

	}

	// Reads the text content of a simple element.
	private String readText(XmlPullParser parser, String name)
			throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, null, name);
		String title = "";
		// Text followed by anything other than an end tag, such as a child element, makes require
		// throw XmlPullParserException.
		if (parser.next() == XmlPullParser.TEXT) {
			title = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, name);
		return title;
	}

	@Override
	public String toString() {
		// The output uses type, title, start and end tags, not the element names parse reads.
		return String.format("\n" +
				"<pageInfo>\n\t" +
				"<type>%s</type>\n\t" +
				"<title>%s</title>\n\t" +
				"<start>%s</start>\n\t" +
				"<end>%s</end>\n" +
				"</pageInfo>", pageType, title, start, end);
	}

	public interface PageInfoListener {
		void onPageInfo(PageInfo pageInfo);
	}
}
