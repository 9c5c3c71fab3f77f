/*
 * Holds the shared text of the HTTP/XML exchange: the content type, the edp2Response wrapper tags,
 * status codes and field names, a marker for null values, and the servlet paths. The ServletAction
 * enum ties each path to a constant. A request path becomes a typed action through fromString and
 * turns back into its path through toString.
 */
package uk.org.minerio.common.edp.maps;

public interface IHttpDefintions {
	public final static String EDP2_RESPONSE_TAG_NAME = "edp2Response";
	public final static String CONTENT_TYPE = "text/xml";
	public final static String XML_OPEN_TAG = "<";
	public final static String XML_CLOSE_TAG = ">";
	public final static String XML_END_OPEN_TAG = "</";
	/**
	 * Built from the pieces above, the open tag is <edp2Response> and the close tag is
	 * </edp2Response>.
	 */
	public final static String EDP2_RESPONSE_OPEN_TAG = XML_OPEN_TAG + EDP2_RESPONSE_TAG_NAME + XML_CLOSE_TAG;
	public final static String EDP2_RESPONSE_CLOSE_TAG = XML_END_OPEN_TAG + EDP2_RESPONSE_TAG_NAME + XML_CLOSE_TAG;
	public final static String EDP2_RESPONSE_STATUS_TAG_NAME = "HTTP_STATUS";
	public final static String EDP2_NULL_VALUE = "#~-NuLl-~#";
	// Status tag values
	public final static String HTTP_STATUS = "-=-HTTP-STATUS-=-";
	/**
	 * Status values are the HTTP codes held as strings, not numbers.
	 */
	public final static String HTTP_STATUS_OK = "200";
	public final static String HTTP_STATUS_BAD_REQUEST = "400";
	public final static String HTTP_STATUS_FORBIDDEN = "403";
	// Field carrying the error number
	public final static String HTTP_STATUS_ERROR_NUMBER = "-=-ERROR_NUMBER-=-";
	// Servlet actions.
	public final static String SERVLET_ACTION_RAISE_ALARM = "/alarm/RaiseAlarm";
	public final static String SERVLET_ACTION_ADD_ALARM = "/alarm/AddAlarm";
	public final static String SERVLET_ACTION_ADD_NOTE = "/alarm/AddNote";
	public final static String SERVLET_ACTION_REMOVE_ALARM = "/alarm/RemoveAlarm";
	public final static String SERVLET_ACTION_CLOSE_ALARM = "/alarm/CloseAlarm";
	public final static String SERVLET_ACTION_PATROL = "/alarm/Patrol";
	public final static String SERVLET_ACTION_ACCEPT_ALARMS = "/alarm/AcceptAlarms";
	public final static String SERVLET_ACTION_LOGIN = "/user/Login";
	public final static String SERVLET_ACTION_LOGOUT = "/user/Logout";
	public final static String SERVLET_ACTION_UPDATE_USER = "/user/UpdateUser";
	public final static String SERVLET_ACTION_CREATE_USER = "/user/CreateUser";
	public final static String SERVLET_ACTION_UPDATE_PASSWORD = "/user/UpdatePwd";
	public final static String SERVLET_ACTION_DELETE_USER = "/user/DeleteUser";
	public final static String SERVLET_ACTION_HEARTBEAT = "/management/Heartbeat";
	public final static String SERVLET_ACTION_SHUTDOWN_EDP = "/management/ShutdownEdp";
	
	public enum ServletAction {
		RAISE_ALARM(SERVLET_ACTION_RAISE_ALARM),
		ADD_ALARM(SERVLET_ACTION_ADD_ALARM),
		ACCEPT_ALARMS(SERVLET_ACTION_ACCEPT_ALARMS),
		ADD_NOTE(SERVLET_ACTION_ADD_NOTE),
		REMOVE_ALARM(SERVLET_ACTION_REMOVE_ALARM),
		CLOSE_ALARM(SERVLET_ACTION_CLOSE_ALARM),
		PATROL(SERVLET_ACTION_PATROL),
		LOGIN(SERVLET_ACTION_LOGIN),
		LOGOUT(SERVLET_ACTION_LOGOUT),
		UPDATE_USER(SERVLET_ACTION_UPDATE_USER),
		CREATE_USER(SERVLET_ACTION_CREATE_USER),
		UPDATE_PASSWORD(SERVLET_ACTION_UPDATE_PASSWORD),
		DELETE_USER(SERVLET_ACTION_DELETE_USER),
		HEARTBEAT(SERVLET_ACTION_HEARTBEAT),
		SHUTDOWN_EDP(SERVLET_ACTION_SHUTDOWN_EDP);
		
		/**
		 * The servlet path for this constant, set once by the constructor.
		 */
		private String _actionStr;
		
		private ServletAction(String sa) {
			_actionStr = sa;
		}
		
		/**
		 * Returns the servlet path, not the constant name, so LOGIN prints as /user/Login;
		 * fromString matches against this value.
		 */
		public String toString() {
			return _actionStr;
		}
		
		/**
		 * Searches all constants in turn and compares their paths exactly and case-sensitively, so
		 * "/user/Logout" gives LOGOUT. A null, unknown or differently cased path matches nothing.
		 * It then throws IllegalArgumentException naming the input rather than returning null.
		 */
		public static ServletAction fromString(String sa) throws IllegalArgumentException {
			ServletAction retAction = null;
			
			for(ServletAction e : ServletAction.values()){
				if(e.toString().equals(sa)){
					retAction = e;
					break;
				}
			}
			
			if (retAction == null) {
				throw new IllegalArgumentException("ServletAction: Unknown servlet action '" + sa + "'");
			}
			
			return retAction;
		}
	}
}
