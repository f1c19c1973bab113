/*
 * Registers itself with a session for four kinds of reader output, ignores kinds not in
 * requestTypes, and hands each accepted part to the executor as a ResultEntry. On the executor,
 * add merges the entry with matching pending summaries under the object's lock; when the merged
 * summary covers every requested type it is filtered and delivered, otherwise it waits in pending.
 * Listeners get every part through onResultItem and each finished list through onResult.
 */
package results;

import android.graphics.Bitmap;

import app.scanner.reader.decoding.core.results.ResultEntry;
import app.scanner.reader.decoding.core.results.ResultItem;
import app.scanner.reader.decoding.core.results.ResultList;
import app.scanner.reader.decoding.core.results.ResultSummary;

import com.solvilio.dataman.sdk.DataManSession;
import com.solvilio.dataman.sdk.ResultFlags;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Collects the result XML, read strings, images and graphics a reader sends for a trigger and
 * hands them on as one ResultList once every requested type has arrived for it.
 */
public class ResultReader implements DataManSession.XmlResultListener, DataManSession.ReadStringListener,
		DataManSession.ImageListener, DataManSession.GraphicsListener {

	public interface ResultListener {
		void onResult(ResultList resultList);

		void onResultItem(ResultItem resultItem);
	}

	private EnumSet<ResultFlags> requestTypes;
	private ExecutorService executor;
	private List<ResultListener> listeners = new ArrayList<ResultListener>();
	// Results still waiting for a part.
	private List<ResultSummary> pending = new ArrayList<ResultSummary>();

	public ResultReader(DataManSession session, EnumSet<ResultFlags> requestTypes, ExecutorService executor) {
		this.requestTypes = requestTypes;
		this.executor = executor;
		session.addXmlResultListener(this);
		session.addReadStringListener(this);
		session.addImageListener(this);
		session.addGraphicsListener(this);
	}

	public synchronized void addListener(ResultListener listener) {
		listeners.add(listener);
	}

	/**
	 * Drops the parts collected so far. The session keeps its listeners until the next reader
	 * takes them over.
	 */
	public synchronized void stop() {
		pending.clear();
	}

	@Override
	public void onXmlResult(DataManSession sender, final int index, final String xml) {
		if (requestTypes.contains(ResultFlags.READ_XML)) {
			// Parsing runs on the executor, so the session's callback thread returns at once; with
			// a multi-threaded executor, parts may reach add in any order.
			executor.execute(() -> add(ResultEntry.fromXml(index, xml, requestTypes)));
		}
	}

	@Override
	public void onReadString(DataManSession sender, final int code, final String text) {
		if (requestTypes.contains(ResultFlags.READ_STRING)) {
			executor.execute(() -> add(ResultEntry.fromReadString(code, text)));
		}
	}

	@Override
	public void onIndexedImage(DataManSession sender, final int index, final Bitmap bitmap) {
		if (requestTypes.contains(ResultFlags.IMAGE)) {
			executor.execute(() -> add(ResultEntry.fromImage(index, bitmap)));
		}
	}

	@Override
	public void onGraphics(DataManSession sender, final int sequenceNumber, final String svg) {
		if (requestTypes.contains(ResultFlags.IMAGE_GRAPHICS)) {
			executor.execute(() -> add(ResultEntry.fromGraphics(sequenceNumber, svg)));
		}
	}

	private void add(ResultEntry entry) {
		ResultList complete = null;
		List<ResultListener> targets;
		synchronized (this) {
			ResultSummary summary = new ResultSummary();
			summary.addEntry(entry);
			// Pending summaries for which mergeInto returns true are removed, so they are not kept
			// next to the new summary.
			for (Iterator<ResultSummary> it = pending.iterator(); it.hasNext(); ) {
				if (it.next().mergeInto(summary)) {
					it.remove();
				}
			}
			// An incomplete summary is kept; a trigger whose parts never all arrive stays in
			// pending until stop clears it.
			if (summary.matchesTypes(requestTypes)) {
				complete = ResultSummary.filterResults(summary, true);
			} else {
				pending.add(summary);
			}
			// Listeners are copied inside the lock and called outside it, so a listener can add
			// listeners or take time without blocking other parts.
			targets = new ArrayList<ResultListener>(listeners);
		}

		for (ResultListener listener : targets) {
			listener.onResultItem(entry.getItem());
			if (complete != null) {
				listener.onResult(complete);
			}
		}
	}
}
