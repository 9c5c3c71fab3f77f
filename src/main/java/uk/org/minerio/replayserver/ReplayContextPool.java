package uk.org.minerio.replayserver;

import uk.org.minerio.io.file.MasterIndexFile;

/**
 * This class manages replay sessions.
 */
final class ReplayContextPool {

	/**
	 * Holds at most maxSize contexts; slots 0..size-1 are filled and never become empty again.
	 */
	private final ReplayServerThread server;
	private final MasterIndexFile masterIndex;
	private final ReplayContext[] contexts;
	private int size;

	ReplayContextPool(final ReplayServerThread server,
			final MasterIndexFile masterIndex,
			final int maxSize) {
		this.server = server;
		this.contexts = new ReplayContext[maxSize];
		this.masterIndex = masterIndex;
	}

	/**
	 * Returns the replay context with the supplied id, locked for the calling
	 * thread. If no context with that id exists yet, a new one is created; when
	 * the pool is full it replaces the least recently used context that is
	 * neither locked nor has a pending request. Returns null if the supplied id
	 * denotes a new replay context and there are no available slots.
	 *
	 * @param contextID The id of the replay context to return.
	 * @return The replay context for the supplied id or null.
	 */
	public ReplayContext getContextFor(final int contextID) {

		int indexOfOldestContext = -1;
		long oldestTimestamp = Long.MAX_VALUE;
		ReplayContext context = null;

		// Find context, create or return null
		for (int c = 0; c < size; c++) {

			// Found
			if (contexts[c].getID() == contextID) {
				context = contexts[c];
				break;
			}

			// Remember the oldest unlocked context in case we need to replace it
			if (!contexts[c].isLocked()
					&& !contexts[c].hasPendingRequest()
					&& contexts[c].getLastUsedTimestamp() < oldestTimestamp) {
				oldestTimestamp = contexts[c].getLastUsedTimestamp();
				indexOfOldestContext = c;
			}
		}

		// Not found, make new context
		if (context == null && (size < contexts.length || indexOfOldestContext > -1)) {
			context = new ReplayContext(server, masterIndex, contextID);
			// Space in pool.
			if (size < contexts.length) {
				contexts[size++] = context;

			} else {
				contexts[indexOfOldestContext] = context;
			}
		}

		if (context != null) {
			// May block until any current holder of this context calls unlock().
			context.lock();
		}

		return context;
	}

}
