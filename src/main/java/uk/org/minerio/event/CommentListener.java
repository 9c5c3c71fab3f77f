package uk.org.minerio.event;

import java.util.EventListener;

/**
 * Receives CommentEvent objects; each carries the comment text and the host it came from.
 */
public interface CommentListener extends EventListener {
	
	/** Process the new comment event
	 * @param	ce	a comment event
	 */
	public void processCommentEvent(CommentEvent ce);

}
