/*
 * Pulls result and image ids out of result XML and SVG text from the reader, using a small
 * pull-parser cursor that tracks element depth. parseResults walks every result element,
 * collecting positive ids and the version attribute, then normalizes the version. parseSvg reads
 * the image id from a root svg element and result ids from its direct g children. Parse errors are
 * swallowed, so each method returns whatever it gathered before the failure, in a ParsedResults or
 * ParsedSvg holder.
 */
package app.scanner.reader.decoding.core.results;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class ResultXmlParser {

	private ResultXmlParser() {
	}

	public static ParsedResults parseResults(String serverResult) {
		ParsedResults result = new ParsedResults();
		int firstResultId = -1;

		try {
			XmlCursor xml = new XmlCursor(serverResult);
			while (xml.seekElement("result")) {
				Integer id = xml.getIntAttribute("id");
				if (id != null && id > 0) {
					result.resultIds.add(id);
					// Keeps the first positive result id in document order, e.g. ids 4 then 9
					// leave it at 4; it is used only when no version is given.
					if (firstResultId <= 0) {
						firstResultId = id;
					}
				}

				Integer imgId = xml.getIntAttribute("image_id");
				if (imgId != null && imgId > 0) {
					result.imageIds.add(imgId);
				}

				Integer version = xml.getIntAttribute("version");
				// A later version attribute overrides an earlier one, so the last result element
				// carrying a version wins.
				if (version != null) {
					result.version = version;
				}
			}
		} catch (Exception ex) {
		}

		switch (result.version) {
		case 2:
		case 3:
			break;

		// -1 means no version attribute was seen: treat it as version 1 and, if results were found
		// without image ids, use the first result id as the image id, e.g. result 4 with no
		// image_id gives imageIds {4}.
		case -1:
			result.version = 1;
			if (result.resultIds.size() > 0 && result.imageIds.size() == 0) {
				result.imageIds.add(firstResultId);
			}
			break;

		// Any other value, including an explicit 1, is kept as parsed and only logged.
		default:
			Log.w(ResultXmlParser.class.getSimpleName(), "Unexpected result xml version");
			break;
		}

		return result;
	}

	static ParsedSvg parseSvg(String serverSvg) {
		ParsedSvg result = new ParsedSvg();
		int firstImageId = -1;

		try {
			XmlCursor xml = new XmlCursor(serverSvg);
			if (xml.seekElement("svg")) {
				// the root svg element carries the image id
				if (xml.depth == 0) {
					try {
						firstImageId = Integer.valueOf(xml.getAttribute("id"));
					} catch (Exception ex) {
					}
				}
				// direct child groups carry the ids of the drawn results
				while (xml.seekElement("g")) {
					if (xml.depth == 1) {
						try {
							result.ids.add(Integer.valueOf(xml.getAttribute("id")));
						} catch (Exception ex) {
						}
					}
				}
			}

		} catch (Exception ex) {
		}
		// Only a positive root id is used; otherwise imageId stays -1 and the warning below is
		// logged.
		if (firstImageId > 0) {
			result.imageId = firstImageId;
		} else if (result.ids.size() > 0) {
		}
		if (result.imageId <= 0) {
			Log.w(ResultXmlParser.class.getSimpleName(), "Bogus DataMan SVG detected: lacks image_id");
		}
		return result;
	}

	static class ParsedResults {
		public HashSet<Integer> resultIds;
		public HashSet<Integer> imageIds;
		public int version;

		public ParsedResults() {
			resultIds = new HashSet<Integer>();
			imageIds = new HashSet<Integer>();
			version = -1;
		}
	}

	static class ParsedSvg {
		public int imageId;
		public HashSet<Integer> ids;

		public ParsedSvg() {
			imageId = -1;
			ids = new HashSet<Integer>();
		}
	}

	/**
	 * depth starts at -1 and becomes 0 on the first start tag, so the root element has depth 0 and
	 * its children depth 1.
	 */
	private static class XmlCursor {
		int depth;

		private XmlPullParser parser;

		public XmlCursor(String text) throws XmlPullParserException {
			depth = -1;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			parser.setInput(new StringReader(text));
		}

		public String getAttribute(String key) {
			return parser.getAttributeValue(null, key);
		}

		public Integer getIntAttribute(String key) {
			Integer value = null;
			try {
				// Integer.valueOf throws NumberFormatException on a missing (null) or non-numeric
				// value, which becomes a null return.
				value = Integer.valueOf(getAttribute(key));
			} catch (Exception ex) {
				return null;
			}
			return value;
		}

		public boolean seekElement(String elementName) throws IOException, XmlPullParserException {
			// The first call reads the current event without advancing; later calls step past the
			// element the previous call stopped on, which would otherwise be matched again.
			int eventType = (depth > -1) ? parser.next() : parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					++depth;
					if (tag.equals(elementName)) {
						return true;
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Every start tag, matched or skipped, raises depth and every end tag lowers
					// it, so depth keeps the current nesting level.
					--depth;
				}
				eventType = parser.next();
			}
			return false;
		}
	}
}
