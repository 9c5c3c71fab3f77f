package uk.org.minerio.util;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class CommonUtils {

	/**
	 * checks to see if the string given is contained anywhere inside the string
	 * vector given
	 * 
	 * @param s
	 * @param v
	 * @return
	 */
	public static boolean containedWithin(String s, Vector<String> v) {
		return containedWithin(s, v, false);
	}

	/**
	 * checks to see if the string given is contained anywhere inside the string
	 * vector given
	 * 
	 * @param s
	 * @param v
	 * @return
	 */
	public static boolean containedWithin(String s, Vector<String> v,
			boolean useContains) {
		// A null string is never reported as contained.
		if (s == null) {
			return false;
		}
		for (int index = 0; index < v.size(); index++) {
			// With useContains, an element matches when it is a substring of s, not the reverse.
			// For example, s "abcdef" matches element "cd". Exact equality is checked in both
			// modes.
			if (useContains && s.contains(v.get(index))) {
				return true;
			}
			if (v.get(index).equals(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * checks to see if the byte array given is contained anywhere inside the
	 * byte arrays given
	 * 
	 * @param a
	 * @param v
	 * @return
	 */
	public static boolean containedWithin(byte[] a, Vector<byte[]> v) {

		for (int index = 0; index < v.size(); index++) {
			// Arrays.equals compares contents, so a different array holding the same bytes counts
			// as a match.
			if (byteArraysAreEqual(a, v.get(index))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * checks to see if the node given is contained anywhere inside the
	 * DefaultMutableTreeNode vector given
	 * 
	 * @param n
	 * @param v
	 * @return
	 */
	public static boolean containedWithin(DefaultMutableTreeNode n,
			Vector<DefaultMutableTreeNode> v) {
		for (int index = 0; index < v.size(); index++) {
			if (v.get(index).equals(n)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compare the given byte arrays for equality
	 * 
	 * @param a1
	 *            first array to check
	 * @param a2
	 *            second array to check against
	 * @return true iff equal
	 */
	public static boolean byteArraysAreEqual(byte[] a1, byte[] a2) {

		return Arrays.equals(a1, a2);

	}

	/**
	 * removes a string from a given vector.
	 * 
	 * @param s
	 * @param v
	 */
	public static void removeStringFromVector(String s, Vector<String> v) {
		for (int index = 0; index < v.size(); index++) {
			if (v.get(index).equals(s)) {
				// Only the first equal element is removed. The break also stops the loop from
				// going on after the vector has shifted.
				v.remove(index);
				break;
			}
		}
	}

	/**
	 * checks the vector given for matches and returns the indexes of all
	 * matching elements, or an empty vector if there are none
	 * 
	 * @param s
	 * @param v
	 * @return
	 */
	public static Vector<Integer> getMatchingIndexes(String s,
			Vector<String> v) {
		// Indexes are added in ascending order, and the result is empty when nothing matches.
		Vector<Integer> matchingIndexesVector = new Vector<Integer>();
		for (int index = 0; index < v.size(); index++) {
			if (v.get(index).equals(s)) {
				matchingIndexesVector.add(index);
			}
		}
		return matchingIndexesVector;
	}

	/**
	 * finds out if this tree node is a child of the specified parent.
	 * 
	 * @param suspectedChild
	 *            - node in question
	 * @param parent
	 *            - "parent"
	 * @return true if it is a child, whether a direct descendant or the
	 *         grandchild etc. - false otherwise
	 */
	public static boolean isDescendantFrom(
			DefaultMutableTreeNode suspectedChild,
			DefaultMutableTreeNode parent) {
		DefaultMutableTreeNode tempNode = suspectedChild;
		// Only ancestors are examined, so a node is not its own descendant and a root always gives
		// false.
		while (tempNode.getParent() != null) {
			if (tempNode.getParent().equals(parent)) {
				return true;
			}
			tempNode = (DefaultMutableTreeNode) tempNode.getParent();
		}
		return false;
	}

	/**
	 * gives true if name given given is a valid integer
	 * 
	 * @param integerString
	 * @return
	 */
	public static boolean isValidInteger(String integerString) {
		return isValidInteger(integerString, -1);
	}
	
	/**
	 * gives true if name given given is a valid integer and doesn't exceed the 
	 * number upperLimit, disregarding the check if upperLimit is -1
	 * 
	 * @param integerString
	 * @return
	 */
	public static boolean isValidInteger(String integerString,
			int upperLimit) {
		try {
			int tempInt = Integer.parseInt(integerString);
			// -1 means no upper bound. There is no lower bound check.
			if (upperLimit == -1 || tempInt <= upperLimit) {
				return true;
			} else { // failed upper bound check
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * performs checks to ensure the address given is in a valid IP format
	 * 
	 * @param IPAddress
	 * @return true if it is valid, false otherwise.
	 */
	public static boolean isValidIPAddress(String IPAddress) {
		if (IPAddress.contains("_")) {
			String portString = IPAddress.substring(IPAddress.indexOf("_") + 1,
					IPAddress.length());
			IPAddress = IPAddress.substring(0, IPAddress.indexOf("_"));
			if (!isValidInteger(portString)) {
				return false;
			}
		}
		String tempAddress = IPAddress;
		int sectionCount = 0; // the total number of element in the given IP
		// address
		while (tempAddress.contains(".")) { // there is another dot
			sectionCount++;
			String tempString = tempAddress.substring(0,
					tempAddress.indexOf("."));
			// Each dotted part must parse as an int no greater than 255. An empty part, as in
			// "1..2.3", fails to parse.
			if (!isValidInteger(tempString, 255)) { // failed upper bound check
				return false;
			}
			tempAddress = tempAddress.substring(tempAddress.indexOf(".") + 1,
					tempAddress.length());
		}
		// at this point there are no dots, simply check the last element:
		if (tempAddress.length() > 0) {
			sectionCount++;
			if (!isValidInteger(tempAddress, 255)) {
				return false;
			}
		}
		if (sectionCount == 4) {
			return true;
		}
		return false;
	}

	/**
	 * checks to see if the string given is not obviously an invalid URL. As
	 * such just checks for a .com, .net etc.
	 * 
	 * @param URLString
	 * @return
	 */
	public static boolean isValidURL(String URLString) {
		String[] domains = new String[] { ".com", ".co", ".net", ".org",
				".gov", ".biz" };
		for (int index = 0; index < domains.length; index++) {
			// This is a plain substring test, so ".co" also matches ".com" or ".co.uk" anywhere in
			// the text.
			if (URLString.contains(domains[index])) {
				return true;
			}
		}
		return false;
	}
}
