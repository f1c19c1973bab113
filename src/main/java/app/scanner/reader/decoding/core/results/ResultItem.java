/*
 * Pairs a ResultKey with the raw payload the reader sent. The payload is held untyped, so callers
 * use getDataString for text or getData for a bitmap, and isValid only checks that a payload is
 * present.
 */
package app.scanner.reader.decoding.core.results;

/**
 * One piece of a read result as the reader sent it: the result XML or read string, the image
 * bitmap, or the SVG graphics.
 */
public class ResultItem {
	private ResultKey key;
	private Object data;

	public ResultItem(ResultKey key, Object data) {
		this.key = key;
		this.data = data;
	}

	public ResultKey getKey() {
		return key;
	}

	public Object getData() {
		return data;
	}

	/**
	 * The data as text (XML, SVG or read string); null for an image.
	 */
	public String getDataString() {
		return (data instanceof String) ? (String) data : null;
	}

	public boolean isValid() {
		return data != null;
	}
}
