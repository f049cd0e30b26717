package com.callavik.web.security;

/**
 * What searchUsers and searchGroups look for: a group, an application or a user name.
 */
public class SearchCriteria {

	String groupName;
	String applicationName;
	String userName;

	public String getGroupName() {
		return groupName;
	}

	public String getApplicationName() {
		return applicationName;
	}
}
