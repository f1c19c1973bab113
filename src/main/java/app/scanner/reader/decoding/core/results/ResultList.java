/*
 * Holds the ResultItem objects taken from one summary in a mutable list that callers fill through
 * getItems.
 */
package app.scanner.reader.decoding.core.results;

import java.util.ArrayList;
import java.util.List;

public class ResultList {
	private List<ResultItem> items;

	ResultList() {
		items = new ArrayList<ResultItem>();
	}

	public List<ResultItem> getItems() {
		return items;
	}	
}
