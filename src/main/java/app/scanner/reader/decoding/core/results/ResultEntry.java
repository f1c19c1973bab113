/*
 * Turns each item the reader sends (result XML, read string, image bitmap or SVG graphics) into a
 * ResultEntry. Each factory wraps the data in a ResultItem keyed by type and id, then fills the id
 * sets that record what the entry carries and what it refers to. The XML and SVG factories get
 * those ids from ResultXmlParser, while the read-string and image factories take them straight
 * from their arguments. The keys set starts with the entry's own key and grows with any items it
 * needs.
 */
package app.scanner.reader.decoding.core.results;

import com.solvilio.dataman.sdk.ResultFlags;

import java.util.EnumSet;
import java.util.HashSet;

/**
 * A result item with the ids it carries and refers to, as ResultSummary groups them:
 * resultIds holds the ids of the results it carries, imageIds the ids of the images it carries,
 * refResultIds and refImageIds the result and image ids it refers to, and keys the items it
 * needs (its own key included).
 */
public class ResultEntry {
	public HashSet<Integer> resultIds = new HashSet<Integer>();
	public HashSet<Integer> imageIds = new HashSet<Integer>();
	public HashSet<Integer> refResultIds = new HashSet<Integer>();
	public HashSet<Integer> refImageIds = new HashSet<Integer>();
	public HashSet<ResultKey> keys = new HashSet<ResultKey>();

	private ResultItem item;

	public ResultEntry(ResultItem item) {
		this.item = item;
		// Every entry needs at least its own item, so keys is never empty after construction.
		keys.add(item.getKey());
	}

	public ResultItem getItem() {
		return item;
	}

	/**
	 * The result XML carries its result ids and refers to the images (and, when requested, their
	 * graphics) named by its image_id attributes.
	 */
	public static ResultEntry fromXml(int responseId, String xml, EnumSet<ResultFlags> requestTypes) {
		ResultXmlParser.ParsedResults parsed = ResultXmlParser.parseResults(xml);
		// The XML is keyed by the response id, but the result ids it carries come from its
		// content, not from that key.
		ResultEntry entry = new ResultEntry(new ResultItem(new ResultKey(ResultFlags.READ_XML, responseId), xml));
		entry.resultIds.addAll(parsed.resultIds);
		entry.refImageIds.addAll(parsed.imageIds);
		// Keys are added per image id only for the types in requestTypes; with no image ids, or
		// neither flag requested, keys holds just the XML key.
		for (Integer imageId : parsed.imageIds) {
			if (requestTypes.contains(ResultFlags.IMAGE)) {
				entry.keys.add(new ResultKey(ResultFlags.IMAGE, imageId));
			}
			if (requestTypes.contains(ResultFlags.IMAGE_GRAPHICS)) {
				entry.keys.add(new ResultKey(ResultFlags.IMAGE_GRAPHICS, imageId));
			}
		}
		return entry;
	}

	public static ResultEntry fromReadString(int responseId, String text) {
		ResultEntry entry = new ResultEntry(new ResultItem(new ResultKey(ResultFlags.READ_STRING, responseId), text));
		// A read string carries exactly one result, whose id is the response id itself.
		entry.resultIds.add(responseId);
		return entry;
	}

	public static ResultEntry fromImage(int imageId, Object bitmap) {
		ResultEntry entry = new ResultEntry(new ResultItem(new ResultKey(ResultFlags.IMAGE, imageId), bitmap));
		// An image refers to nothing; it only carries its own id.
		entry.imageIds.add(imageId);
		return entry;
	}

	/**
	 * The SVG's root id names its image (the response id stands in when it has none); its top
	 * groups name the results drawn.
	 */
	public static ResultEntry fromGraphics(int responseId, String svg) {
		ResultXmlParser.ParsedSvg parsed = ResultXmlParser.parseSvg(svg);
		// Example: a root id that parses as 7 gives the key IMAGE_GRAPHICS[7]; a root id of 0 or
		// below, with response id 12, gives IMAGE_GRAPHICS[12].
		int imageId = (parsed.imageId > 0) ? parsed.imageId : responseId;
		ResultEntry entry = new ResultEntry(new ResultItem(new ResultKey(ResultFlags.IMAGE_GRAPHICS, imageId), svg));
		entry.imageIds.add(imageId);
		// The result ids named in the SVG are recorded as references, not as carried results.
		entry.refResultIds.addAll(parsed.ids);
		return entry;
	}
}
