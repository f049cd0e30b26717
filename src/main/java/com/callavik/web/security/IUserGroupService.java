package com.callavik.web.security;

import java.util.Collection;
import java.util.HashSet;

/**
 * The UserGroupService interface represents the publicly visible service for
 * interacting with users/groups/applications
 * 
 *         The following services are defined: addUser getUser (by id or name)
 *         searchUsers getGroup (by groupid or name) searchGroups getApplication
 *         (by applicationId) searchApplications
 * 
 */
public interface IUserGroupService {

	/**
	 * Creates the user and returns an id for the user.
	 * 
	 * @param user
	 *            a fully populated User object to be added.
	 * @return an id representing the user
	 * @throws Exception
	 */
	public Integer addUser(User user) throws Exception;

	/**
	 * Returns the user for the input id.
	 * 
	 * @param userId
	 *            the user id
	 * @return a User object.
	 * @throws Exception
	 */
	public User getUser(Integer userId) throws Exception;

	/**
	 * Returns the user for the input user name.
	 * 
	 * @param userName
	 *            the user name
	 * @return a User object.
	 * @throws Exception
	 */
	public User getUser(String userName) throws Exception;

	/**
	 * Searches for and returns a collection of users based upon the provided
	 * criteria
	 * 
	 * @param criteria
	 *            a SearchCriteria object
	 * @return a collection of User objects.
	 * @throws Exception
	 */
	public Collection<User> searchUsers(SearchCriteria criteria) throws Exception;

	/**
	 * Returns the group for the input id.
	 * 
	 * @param groupId
	 *            the group id
	 * @return a Group object.
	 * @throws Exception
	 */
	public Group getGroup(Integer groupId) throws Exception;

	/**
	 * Returns the group for the input group name.
	 * 
	 * @param groupname
	 *            the group name
	 * @return a Group object.
	 * @throws Exception
	 */
	public Group getGroup(String groupname) throws Exception;

	/**
	 * Searches for and returns a collection of groups based upon the provided
	 * criteria
	 * 
	 * @param criteria
	 *            a SearchCriteria object
	 * @return a collection of Group objects.
	 * @throws Exception
	 */
	public Collection<Group> searchGroups(SearchCriteria criteria) throws Exception;

	/**
	 * Returns every group the service knows of, with no criteria, unlike searchGroups.
	 */
	public Collection<Group> getAllGroups() throws Exception;

	/**
	 * Returns every user the service knows of, with no criteria, unlike searchUsers.
	 */
	public Collection<User> getAllUsers() throws Exception;

	/**
	 * Returns the application for the input id.
	 * 
	 * @param applicationId
	 *            the application id
	 * @return an Application object.
	 * @throws Exception
	 */
	public Application getApplication(Integer applicationId) throws Exception;

	/**
	 * Returns the names under which name-value pairs are kept. Being a set, each name appears
	 * once, however many users or values carry it.
	 */
	public HashSet<String> getNameValuePairIDs() throws Exception;

	/**
	 * Searches for applications based upon the provided criteria
	 * 
	 * @param criteria
	 *            a SearchCriteria object
	 * @return a collection of Application objects.
	 * @throws Exception
	 */
	public Collection<Application> searchApplications(SearchCriteria criteria) throws Exception;
}
