/*
 * Gathers result entries that belong together and tracks which result and image ids they contain
 * and which ids they refer to. addEntry folds an entry's key, flags and id sets into the summary,
 * and mergeInto uses overlapping ids to decide whether this summary belongs with another before
 * copying its entries across. matchesTypes checks that the gathered set is complete for a
 * requested set of result types, and filterResults turns the map into a ResultList. The format and
 * describe methods join ids into comma-separated text for toString.
 */
package app.scanner.reader.decoding.core.results;

import com.solvilio.dataman.sdk.ResultFlags;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ResultSummary {
	/**
	 * Ids the entries contain; the ref sets below hold ids the entries point at, which may still
	 * be missing.
	 */
	private HashSet<Integer> resultIds = new HashSet<Integer>();
	private HashSet<Integer> refResultIds = new HashSet<Integer>();
	private HashSet<Integer> imageIds = new HashSet<Integer>();
	private HashSet<Integer> refImageIds = new HashSet<Integer>();
	/**
	 * Keys that entries point at; matchesTypes requires each one to have its own entry in
	 * resultMap.
	 */
	private HashSet<ResultKey> resultKeys = new HashSet<ResultKey>();
	/**
	 * Flags of every entry added, compared exactly against a request in matchesTypes.
	 */
	public EnumSet<ResultFlags> types = EnumSet.noneOf(ResultFlags.class);
	public HashMap<ResultKey, ResultEntry> resultMap = new HashMap<ResultKey, ResultEntry>();

	public String formatImageIds() {
		return joinIds(imageIds);
	}

	public String formatResultIds() {
		return joinIds(resultIds);
	}

	public String formatRefImageIds() {
		return joinIds(refImageIds);
	}

	public String formatRefResultIds() {
		return joinIds(refResultIds);
	}

 	public HashMap<ResultKey, ResultEntry> getResultMap() {
 		return resultMap;
 	}
 	
	public String describeResults() {
		StringBuilder sb = new StringBuilder();
		for (ResultKey key : resultMap.keySet()) {
			// Each key prints as its flags followed by its id in brackets, comma-separated, in
			// HashMap iteration order, which is unspecified.
			sb.append(String.format("%s%s[%d]", (sb.length() > 0) ? "," : "", key.getFlags(), key.getId()));
		}
		return sb.toString();
	}


	@Override
	public String toString() {
		return String.format("SimpleResults=(%s), Contains: Results=%s, Images=%s; RefersTo: Results=%s, Images=%s",
			describeResults(), formatResultIds(), formatImageIds(), formatRefResultIds(), formatRefImageIds());
	}

	public static boolean hasImageType(java.util.EnumSet<ResultFlags> types) {
		return types.contains(ResultFlags.IMAGE);
	}

	public static boolean hasGraphicsType(java.util.EnumSet<ResultFlags> types) {
		return types.contains(ResultFlags.IMAGE_GRAPHICS);
	}

	public static boolean hasXmlType(java.util.EnumSet<ResultFlags> types) {
		return types.contains(ResultFlags.READ_XML);
	}

	public boolean mergeInto(ResultSummary other) {
		// Two summaries belong together when one contains an id the other refers to, for results
		// or images in either direction, or when both contain the same result id; e.g. this holds
		// result 5 and other refers to result 5.
		boolean merge = (containsAny(this.resultIds, other.refResultIds) ||
			containsAny(this.imageIds, other.refImageIds) ||
			containsAny(other.resultIds, this.refResultIds) ||
			containsAny(other.imageIds, this.refImageIds) ||
			containsAny(this.resultIds, other.resultIds));
		if (!merge) {
			return false;
		}

		// Entries flow only from this summary into other, so this summary is left unchanged.
		for (ResultEntry entry : resultMap.values()) {
			other.addEntry(entry);
		}
		return true;
	}

	public void addEntry(ResultEntry entry) {
		// An entry with an equal key replaces the earlier one in the map, while the id sets only
		// grow, so ids of a replaced entry stay recorded.
		resultMap.put(entry.getItem().getKey(), entry);

		types.add(entry.getItem().getKey().getFlags());
		for (int resultId : entry.resultIds) {
			resultIds.add(Integer.valueOf(resultId));
		}

		for (int imageId : entry.imageIds) {
			imageIds.add(Integer.valueOf(imageId));
		}

		for (int refId : entry.refResultIds) {
			refResultIds.add(Integer.valueOf(refId));
		}

		for (int refId : entry.refImageIds) {
			refImageIds.add(Integer.valueOf(refId));
		}

		for (ResultKey key : entry.keys) {
			resultKeys.add(key);
		}
	}

	public boolean matchesTypes(java.util.EnumSet<ResultFlags> requestTypes) {
		// Types must match exactly: a summary holding IMAGE and READ_XML fails a request for
		// READ_XML alone.
		if (!types.equals(requestTypes)) {
			return false;
		}

		// Images are complete only when every referenced image id is also contained.
		if (hasImageType(types)) {
			for (int id : refImageIds) {
				if (!imageIds.contains(id)) {
					return false;
				}
			}
		}

		if (hasXmlType(types)) {
			for (int id : refResultIds) {
				if (!resultIds.contains(id)) {
					return false;
				}
			}
		}

		for (ResultKey key : resultKeys) {
			if (!resultMap.containsKey(key)) {
				return false;	
			}
		}

		return true;
	}

	/**
	 * Copies items from the map into a new ResultList, skipping invalid ones when onlyValid is
	 * true; list order follows map iteration.
	 */
	public static ResultList filterResults(ResultSummary result, boolean onlyValid) {
		ResultList resultList = new ResultList();
		HashSet<ResultKey> addedResults = new HashSet<ResultKey>(result.getResultMap().size());
		for (ResultKey key : result.getResultMap().keySet()) {
			if (addedResults.contains(key)) {
				continue;
			} else if (!onlyValid || result.getResultMap().get(key).getItem().isValid()) {
				resultList.getItems().add(result.getResultMap().get(key).getItem());
				addedResults.add(key);
			}
		}
		return resultList;
	}

	/**
	 * Empty input gives an empty string; otherwise ids join as, e.g., 3,7.
	 */
	static String joinIds(Iterable<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			sb.append(String.format("%s%s", (sb.length() > 0) ? "," : "", id));
		}
		return sb.toString();
	}

	/**
	 * Returns true at the first element of rhs found in lhs; an empty rhs gives false.
	 */
	private static <T> boolean containsAny(Set<T> lhs, Set<T> rhs) {
		for (T obj : rhs) {
			if (lhs.contains(obj)) {
				return true;
			}
		}

		return false;
	}
}
