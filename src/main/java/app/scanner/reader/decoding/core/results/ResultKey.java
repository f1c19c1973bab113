/*
 * Value key for one result item, so two keys with the same type and id match in hash sets and
 * maps.
 */
package app.scanner.reader.decoding.core.results;

import com.solvilio.dataman.sdk.ResultFlags;

/**
 * Identifies one result item by its result type and the id the reader sent with it.
 */
public class ResultKey {
	private ResultFlags flags;
	private int id;

	public ResultKey(ResultFlags flags, int id) {
		this.flags = flags;
		this.id = id;
	}

	public ResultFlags getFlags() {
		return flags;
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null.
		if (!(obj instanceof ResultKey)) {
			return false;
		}
		ResultKey other = (ResultKey) obj;
		return flags == other.flags && id == other.id;
	}

	@Override
	public int hashCode() {
		// The hash is the flags hash times 31 plus the id; flags must not be null or this throws.
		return flags.hashCode() * 31 + id;
	}

	@Override
	public String toString() {
		// Prints as, for example, IMAGE[3].
		return String.format("%s[%d]", flags, id);
	}
}
