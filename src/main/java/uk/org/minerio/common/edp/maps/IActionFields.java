package uk.org.minerio.common.edp.maps;

/**
 * Contains the database fields related to the <code>action</code> table.
 */
public interface IActionFields {
	/** The action table name */
	String TABLE_NAME = "action";

	/** Field - the id of the action */
	String ACTION_ID = "actionId";
	/** Field - the description of the action */
	String DESCRIPTION = "description";

	/**
	 * Display names of the actions; each pairs with the ACTION_ID_ constant of the same suffix
	 * below.
	 */
	String ACTION_ACCEPT = "Accept";
	String ACTION_CLOSE = "Close";
	String ACTION_ADD_NOTE = "Add Note";
	String ACTION_REJECT = "Reject";
	String ACTION_TRANSFER = "Transfer";

	/**
	 * Values stored in the actionId field; 0 marks the absence of any action.
	 */
	int ACTION_ID_NO_ACTION = 0;
	int ACTION_ID_ACCEPT = 1;
	int ACTION_ID_CLOSE = 2;
	int ACTION_ID_AD_NOTE = 3;
	int ACTION_ID_REJECT = 4;
	int ACTION_ID_TRANSFER = 5;
}
