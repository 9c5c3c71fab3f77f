/*
 * Holds the constants for the XML body of an HTTP response and the request paths of the servlet
 * actions. The response open and close tags are built at compile time from the tag pieces.
 * ServletAction turns a request path into an enum value through fromString, matching on the path
 * that toString returns. The plain string paths further down repeat the enum's paths as separate
 * literals.
 */
package uk.org.minerio.common.edp.maps;

/**
 * Contains tags & other HTTP specific things
 */
public interface IHttpDefinitions {
	String EDP2_RESPONSE_TAG_NAME = "edp2Response";
	String CONTENT_TYPE = "text/xml";

	String XML_OPEN_TAG = "<";
	String XML_CLOSE_TAG = ">";
	String XML_END_OPEN_TAG = "</";
	/**
	 * With the values above, these become "<edp2Response>" and "</edp2Response>".
	 */
	String EDP2_RESPONSE_OPEN_TAG = XML_OPEN_TAG + EDP2_RESPONSE_TAG_NAME + XML_CLOSE_TAG;
	String EDP2_RESPONSE_CLOSE_TAG = XML_END_OPEN_TAG + EDP2_RESPONSE_TAG_NAME + XML_CLOSE_TAG;
	String EDP2_RESPONSE_STATUS_TAG_NAME = "HTTP_STATUS";

    String EDP2_NULL_VALUE = "#~-NuLl-~#";

	/** Replace symbol for the HTTP status */
	String HTTP_STATUS = "-=-HTTP-STATUS-=-";
	/** An HTTP status of 200 (success) */
	String HTTP_STATUS_OK = "200";
	/** An HTTP status of 400 (bad request) */
	String HTTP_STATUS_BAD_REQUEST = "400";
	String HTTP_STATUS_FORBIDDEN = "403";

	/** Replace symbol for the error number */
	String HTTP_STATUS_ERROR_NUMBER = "-=-ERROR_NUMBER-=-";

    enum ServletAction {
        RAISE_ALARM("/alarm/RaiseAlarm"),
        ADD_ALARM("/alarm/AddAlarm"),
        ACCEPT_ALARMS("/alarm/AcceptAlarms"),
        PROCESS_CLIENT_ACTIVITY("/alarm/ClientActivity"),
        ADD_NOTE("/alarm/AddNote"),
        REMOVE_ALARM("/alarm/RemoveAlarm"),
        CLOSE_ALARM("/alarm/CloseAlarm"),
        PATROL("/alarm/Patrol"),

        LOGIN("/user/Login"),
        LOGOUT("/user/Logout"),
        UPDATE_USER("/user/UpdateUser"),
        CREATE_USER("/user/CreateUser"),
        UPDATE_PASSWORD("/user/UpdatePwd"),
        DELETE_USER("/user/DeleteUser"),

        HEARTBEAT("/management/Heartbeat"),
        SHUTDOWN_EDP("/management/ShutdownEdp");

        private String _actionStr;

        private ServletAction(String sa) {
            _actionStr = sa;
        }

        /**
         * Returns the path rather than the constant name, and fromString matches against it, so
         * changing this changes which inputs resolve.
         */
        @Override
        public String toString() {
            return _actionStr;
        }

        /**
         * Scans every value for an exact, case-sensitive match. "/user/Login" gives LOGIN, while
         * "/user/login", null or any unknown path throws IllegalArgumentException rather than
         * returning null.
         */
        public static ServletAction fromString(String sa) throws IllegalArgumentException {
            ServletAction retAction = null;
            for (ServletAction e : values()) {
                if (e.toString().equals(sa)) {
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

	/**
	 * Same literals as the enum paths but held separately, so a path edited in one place is not
	 * changed in the other; client activity is PROCESS_CLIENT_ACTIVITY in the enum.
	 */
	String SERVLET_ACTION_RAISE_ALARM = "/alarm/RaiseAlarm";
	String SERVLET_ACTION_ADD_ALARM = "/alarm/AddAlarm";
	String SERVLET_ACTION_ADD_NOTE = "/alarm/AddNote";
	String SERVLET_ACTION_REMOVE_ALARM = "/alarm/RemoveAlarm";
	String SERVLET_ACTION_CLOSE_ALARM = "/alarm/CloseAlarm";
	String SERVLET_ACTION_PATROL = "/alarm/Patrol";
	String SERVLET_ACTION_ACCEPT_ALARMS = "/alarm/AcceptAlarms";
	String SERVLET_ACTION_UPDATE_CLIENT_ACTIVITY = "/alarm/ClientActivity";

	String SERVLET_ACTION_LOGIN = "/user/Login";
    String SERVLET_ACTION_LOGOUT = "/user/Logout";
    String SERVLET_ACTION_UPDATE_USER = "/user/UpdateUser";
    String SERVLET_ACTION_CREATE_USER = "/user/CreateUser";
    String SERVLET_ACTION_UPDATE_PASSWORD = "/user/UpdatePwd";
    String SERVLET_ACTION_DELETE_USER = "/user/DeleteUser";

	String SERVLET_ACTION_HEARTBEAT = "/management/Heartbeat";
	String SERVLET_ACTION_SHUTDOWN_EDP = "/management/ShutdownEdp";
}
