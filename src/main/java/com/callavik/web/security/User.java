/*
 * Holds one user's profile fields, error details and the groups, applications, permissions and
 * name/value pairs attached to it; the getters hand out the live collections for callers to fill.
 * Global-admin status is worked out at read time by matching adminGroup against each group.
 * toString prints the whole record as prefixed lines, nesting children four spaces deeper.
 * Equality, hash and ordering all go by user name ignoring case, so "Alice" and "ALICE" count as
 * one user.
 */
package com.callavik.web.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A user with its groups, applications, permissions and name/value pairs. Equality and ordering
 * depend on the user name alone.
 */
public class User implements Comparable<User> {

	String userName;
	String ldapId;
	String ldapDomain;
	String firstName;
	String lastName;
	String emailAddress;
	String phone;
	String phoneExt;
	String employeeId;
	String enabled;
	String errorCode, errorMessage, xmlSource;
	String adminGroup;

	Collection<Group> groups = new ArrayList<Group>();
	Collection<Application> applications = new ArrayList<Application>();
	/**
	 * A HashSet, so permissions with the same name and code collapse to one; groups and
	 * applications are lists and keep duplicates.
	 */
	Collection<Permission> permissions = new HashSet<Permission>();
	/**
	 * Values are grouped under a string key; toString prints every value of every key but not the
	 * keys themselves.
	 */
	Map<String, HashSet<NameValuePair>> nvps = new HashMap<String, HashSet<NameValuePair>>();

	/**
	 * True when one of the user's groups is the service's admin group.
	 */
	public boolean getIsGlobalAdmin() {
		// With no admin group set, no user is a global admin, whatever groups it has.
		if (adminGroup == null || adminGroup.isEmpty())
			return false;
		for (Group grp : groups) {
			// Either the group's machine name or its name may match, ignoring case; the first
			// match ends the loop.
			if (adminGroup.equalsIgnoreCase(grp.getMachineName()) || adminGroup.equalsIgnoreCase(grp.getName()))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * Every line starts with prefix; groups are printed by name only.
	 */
	public String toString(String prefix) {
		StringBuffer sb = new StringBuffer();
		sb.append(prefix).append("userName:").append(String.valueOf(userName)).append("\n");
		sb.append(prefix).append("ldapId:").append(String.valueOf(ldapId)).append("\n");
		sb.append(prefix).append("ldapDomain:").append(String.valueOf(ldapDomain)).append("\n");
		sb.append(prefix).append("firstName:").append(String.valueOf(firstName)).append("\n");
		sb.append(prefix).append("lastName:").append(String.valueOf(lastName)).append("\n");
		sb.append(prefix).append("emailAddress:").append(String.valueOf(emailAddress)).append("\n");
		sb.append(prefix).append("enabled:").append(String.valueOf(enabled)).append("\n");
		// Computed on each call, so the printout follows the current adminGroup and groups.
		sb.append(prefix).append("isGlobalAdmin:").append(getIsGlobalAdmin()).append("\n");
		sb.append(prefix).append("groups:").append("\n");
		// Each group takes one indented line, "machineName (name)".
		for (Group grp : groups)
			sb.append(prefix).append("    ").append(grp.getMachineName()).append(" (").append(grp.getName()).append(")\n");
		sb.append(prefix).append("applications:").append("\n");
		for (Application app : applications)
			sb.append(app.toString(prefix + "    "));
		sb.append(prefix).append("permissions:").append("\n");
		for (Permission perm : permissions)
			sb.append(prefix).append("    ").append(perm).append("\n");
		sb.append(prefix).append("nvps:").append("\n");
		for (HashSet<NameValuePair> vals : nvps.values())
			for (NameValuePair nvp : vals)
				sb.append(nvp.toString(prefix + "    "));
		return sb.toString();
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof User))
			return false;
		String other = ((User) object).getUserName();
		// Case is ignored, so "Bob" equals "BOB".
		return other != null && other.equalsIgnoreCase(userName);
	}

	@Override
	public int hashCode() {
		// Lower-casing first gives names that are equal ignoring case the same hash, as equals
		// requires.
		return userName == null ? 0 : userName.toLowerCase().hashCode();
	}

	@Override
	public int compareTo(User u2) {
		// A missing other user, or one without a name, puts this user after it.
		if (u2 == null || u2.getUserName() == null)
			return 1;
		// Otherwise this user, if it has no name, sorts before the other.
		if (userName == null)
			return -1;
		// Ignores case, matching equals, so "alice" and "Alice" compare as 0.
		return userName.compareToIgnoreCase(u2.getUserName());
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setLdapId(String ldapId) {
		this.ldapId = ldapId;
	}

	public void setLdapDomain(String ldapDomain) {
		this.ldapDomain = ldapDomain;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhoneExt(String phoneExt) {
		this.phoneExt = phoneExt;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setXmlSource(String xmlSource) {
		this.xmlSource = xmlSource;
	}

	public void setAdminGroup(String adminGroup) {
		this.adminGroup = adminGroup;
	}

	/**
	 * Returns the live list; adding to it adds to this user and changes getIsGlobalAdmin.
	 */
	public Collection<Group> getGroups() {
		return groups;
	}

	public Collection<Application> getApplications() {
		return applications;
	}

	public Collection<Permission> getPermissions() {
		return permissions;
	}

	public Map<String, HashSet<NameValuePair>> getNvps() {
		return nvps;
	}
}
