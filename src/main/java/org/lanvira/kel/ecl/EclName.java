/*
 * Converts user identifiers to ECL names and back. Underscores are used as escapes before
 * uppercase letters and before existing underscores, and a kind prefix such as "E_" or "Q_" is
 * added. undo removes the prefix and each escape underscore, reversing the mapping.
 */
package org.lanvira.kel.ecl;

public class EclName {
	
	public static enum Family {
		user,
		system,
		qparm_SID,
		qparm_ID
	};

	/**
	 * Example: "fooBar" starts lowercase, so it gets a leading "_". The "B" is then escaped,
	 * giving "_foo_Bar". "UID" becomes "U_I_D". The first character of the input is never escaped,
	 * and an empty string throws on charAt(0).
	 */
	private static String mangle(String in) {
		StringBuilder area = new StringBuilder(in);
		Integer i = 0;
		if (Character.isLowerCase(area.charAt(0))) {
			area.insert(0, "_");
			i = 2;
		} else  {
			i = 1;
		}
		while (i < area.length()) {
			if (Character.isUpperCase(area.charAt(i)) || (area.charAt(i) == '_')) {
				area.insert(i,"_");
				// The index skips the inserted underscore and the escaped character.
				i = i + 2;
			} else {
				i++;
			}
		}
		return area.toString();
	}
	public static Family classify(String id) {
		// "_12" is classed as qparm_ID and "_x" as qparm_SID. Any other name except "UID" is user.
		if (id.equals("UID"))
			return Family.system;
		else if (id.matches("_\\d+"))
			return Family.qparm_ID;
		else if (id.startsWith("_"))
			return Family.qparm_SID;
		else
			return Family.user;
	}

	public static String entity(String in) {
		return "E_" + mangle(in);
	}

	public static String artifact(String in) {
		return "B_" + mangle(in);
	}

	public static String query(String in) {
		return "Q_" + mangle(in);
	}

	public static String rquery(String in) {
		return "RQ_" + mangle(in);
	}

	public static String shell(String in) {
		return "S_" + mangle(in);
	}

	public static String ident(String in) {
		// A trailing "_" is added after mangling. null and the reserved words UID, NULL and SELF
		// pass through unchanged.
		if ((in != null) && (!in.equals("UID")) && (!in.equals("NULL")) && (!in.equals("SELF"))) 
			return mangle(in) + "_";
		else
			return in;
	}

	public static String cased(String in) {
		return mangle(in);
	}
		
	public static String undo (String in) {
		if ((in != null) && (!in.equals("UID")) && (!in.equals("NULL")) && (!in.equals("SELF"))) {
			StringBuilder area = new StringBuilder(in);
			// Example: "E__foo_Bar" loses "E_" and becomes "_foo_Bar". Its underscores are then
			// deleted, giving "fooBar".
			if ((in.startsWith("E_")) || (in.startsWith("B_")) || (in.startsWith("Q_")) || (in.startsWith("S_")))
				area.delete(0, 2);
			else if (in.startsWith("RQ_"))
				area.delete(0, 3);
			Integer i = 0;
			while (i < area.length()) {
				if (area.charAt(i) == '_') {
					area.deleteCharAt(i);
					// the character following an escape underscore is kept as is
					i++;
				}
				else
					i++;
			}
			return area.toString();
		} else
			return in;
	}
	

}
