package uk.org.minerio.common.edp.db.cache;

/**
 * Exception thrown by methods of cache interfaces which take maps as 
 * parameters when that map does not satisfy the underlying custom map
 * used.
 *
 */
public class InvalidMapException extends Exception {

}
