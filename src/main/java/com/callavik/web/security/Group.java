/*
 * Holds one security group: identity and audit fields plus collections of member users, linked
 * applications and permissions, all set through plain accessors. Two groups are equal when the
 * argument's machineName is non-null and matches this one's, while ordering goes by name. toString
 * renders the fields, then the nested users and applications, as indented text.
 */
package com.callavik.web.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class Group implements Comparable<Group> {
	Integer groupId;
	String name;
	String machineName;
	String groupLdapId;
	String description;
	String createdBy;
	Date createdDate;
	String updatedBy;
	Date updatedDate;
	/**
	 * Starts as an empty ArrayList, so a new group can take members without a setter call;
	 * setUsers replaces the reference, which is why toString checks for null.
	 */
	Collection<User> users = new ArrayList<User>();
	Collection<Application> applications = new ArrayList<Application>();
	/**
	 * Unlike users and applications this is a HashSet, so adding an element equal to one already
	 * present leaves it unchanged; toString does not print it.
	 */
	Collection<Permission> permissions = new HashSet<Permission>();

	public Group() {
	}

	public Group(String groupname, String machinename, String desc) {
		super();
		this.name = groupname;
		this.machineName = machinename;
		this.description = desc;
	}

	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * Each field goes on its own line after prefix, and String.valueOf turns a null field into the
	 * text null. Each nested user or application is rendered with prefix plus four spaces, and the
	 * outer prefix is written again in front of that block.
	 */
	public String toString(String prefix) {
		StringBuffer sb = new StringBuffer();
		sb.append(prefix).append("groupId:").append(String.valueOf(groupId)).append("\n");
		sb.append(prefix).append("name:").append(String.valueOf(name)).append("\n");
		sb.append(prefix).append("machineName:").append(String.valueOf(machineName)).append("\n");
		sb.append(prefix).append("groupLdapId:").append(String.valueOf(groupLdapId)).append("\n");
		sb.append(prefix).append("description:").append(String.valueOf(description)).append("\n");
		sb.append(prefix).append("createdBy:").append(String.valueOf(createdBy)).append("\n");
		sb.append(prefix).append("createdDate:").append(String.valueOf(createdDate)).append("\n");
		sb.append(prefix).append("updatedBy:").append(String.valueOf(updatedBy)).append("\n");
		sb.append(prefix).append("updatedDate:").append(String.valueOf(updatedDate)).append("\n");
		sb.append(prefix).append("users:").append("\n");
		if (users != null)
			for (User usr : users) {
				sb.append(prefix).append(usr.toString(prefix + "    "));
			}
		sb.append(prefix).append("applications:").append("\n");
		if (applications != null)
			for (Application usr : applications) {
				sb.append(prefix).append(usr.toString(prefix + "    "));
			}
		sb.append("\n");
		return sb.toString();
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupLdapId() {
		return groupLdapId;
	}

	public void setGroupLdapId(String groupLdapId) {
		this.groupLdapId = groupLdapId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	public Collection<User> getUsers() {
		return users;
	}

	public void setUsers(Collection<User> userIds) {
		this.users = userIds;
	}

	public Collection<Application> getApplications() {
		return applications;
	}

	public void setApplications(Collection<Application> applicationIds) {
		this.applications = applicationIds;
	}

	@Override
	public boolean equals(Object object) {
		// Only machineName counts: names, ids and members are ignored. When the argument's
		// machineName is null the result is false, so a group without one is not equal even to
		// itself.
		if (!(object instanceof Group)) {
			return false;
		}
		if ((((Group) object).getMachineName() != null && ((Group) object).getMachineName().equals(machineName))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With this name A and the other B, B.compareTo(A) is positive, so B sorts first. A null
	 * argument, or a null name or machineName on this group, returns 1; a null name on the other
	 * returns -1.
	 */
	@Override
	public int compareTo(Group u2) {
		// Compares in reverse name order
		if (u2 == null)
			return 1;
		if (name == null)
			return 1;
		if (machineName == null)
			return 1;

		if (u2.getName() == null)
			return -1;
		return (u2.getName().compareTo(name));
	}

	public Collection<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(Collection<Permission> permissions) {
		this.permissions = permissions;
	}
}
