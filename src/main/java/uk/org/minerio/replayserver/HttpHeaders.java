/*
 * Holds string constants for building HTTP/1.0 responses: status lines, header prefixes, content
 * types and a multipart server-push boundary.
 */
package uk.org.minerio.replayserver;

interface HttpHeaders 
{
	/**
	 * Header prefixes end with a colon and space, so a value is appended directly.
	 */
	public static final String MIME_CONTENT_TYPE = "Content-type: ";
	public static final String MIME_JPEG = "image/jpeg";
	public static final String MIME_ADMP4 = "image/admp4";
	public static final String MIME_CONTENT_LENGTH = "Content-length: ";
	public static final String MIME_MULTIPART = "multipart/x-mixed-replace;boundary=0plm(Micro-Web:Server-Push:Boundary-String)1qaz";
	public static final String MIME_PLAIN_TEXT = "text/plain";
	public static final String MIME_HTML_TEXT = "text/html";
	public static final String MIME_LAYOUT = "data/layout";
	public static final String MIME_DOCUMENT = "HTTP/1.0 200 Document follows";
	public static final String MIME_FILE_NOT_FOUND = "HTTP/1.0 404 The requested URL was not found";
	public static final String MIME_SERVER = "Server: ADH-Web";
	/**
	 * Keep this equal to "--" plus the boundary parameter in MIME_MULTIPART, since each part is
	 * delimited by that exact string.
	 */
	public static final String MIME_BOUNDARY = "--0plm(Micro-Web:Server-Push:Boundary-String)1qaz";
	public static final String CRLF = "\r\n";
}
