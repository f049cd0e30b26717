/*
 * Serves users and groups from in-memory maps that are filled once at construction from four
 * configuration strings, read either from servlet init parameters or from a JSON object. Group
 * permissions are parsed first. User-group lists come next and copy each group's current
 * permissions into the user. User name-value pairs come last and require the user to exist
 * already. Both constructors fix this order, whatever order the JSON keys appear in. Name lookups
 * and searches read the maps, while id lookups and application search return new empty objects or
 * fixed values.
 */
package com.callavik.web.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.ServletContext;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/**
 * Stub user/group service built from configuration parameters instead of
 * underlying user info stored in systems.
 * 
 * It has a set of group to permission relationships and another set of user
 * to group relationships which can be used to set up a test bed
 */
public class StubUserGroupService implements IUserGroupService {

	/**
	 * Every permission name seen by setGroups, uppercased; getPermissions hands out this set
	 * itself.
	 */
	private HashSet<String> permissions = new HashSet<String>();
	private HashSet<String> nvpnames = new HashSet<String>();

	/**
	 * Maps each name-value-pair name to every value given for it across all users, keeping case.
	 */
	private HashMap<String, HashSet<String>> nvps = new HashMap<String, HashSet<String>>();
	/**
	 * Users are keyed by lowercased name and groups by uppercased name, so lookups must use the
	 * same case.
	 */
	private HashMap<String, User> users = new HashMap<String, User>();
	private HashMap<String, Group> groups = new HashMap<String, Group>();
	private String adminGroup;

	/**
	 * @param ctx
	 *            object to read parameters, will be used to determine what the
	 *            groups/permissions are as well as the user-group mapping
	 */
	public StubUserGroupService(ServletContext ctx) {
		users = new HashMap<String, User>();
		groups = new HashMap<String, Group>();

		String stat = "";
		// Any failure, such as an entry without a colon, is caught here and reported with stat
		// naming the step. Maps filled by earlier steps remain, so the service is left partly
		// built rather than failing.
		try {

			if (ctx == null)
				return;
			stat = " retrieving Service admin role from web.xml UserGroupAdminRole parameter";
			this.adminGroup = ctx.getInitParameter("UserGroupAdminRole");

			stat = " retrieving Stub group-permission relationships from web.xml UserGroupRolePermissions parameter";
			String rls = ctx.getInitParameter("UserGroupStubRolePermissions");
			if (rls != null)
				setGroups(rls);

			stat = " retrieving Stub user-group relationships from web.xml UserGroupStubUserRoles parameter";
			rls = ctx.getInitParameter("UserGroupStubUserRoles");
			if (rls != null)
				setUsers(rls);

			stat = " retrieving user nvp relationships from web.xml UserNVPReplationship parameter";
			rls = ctx.getInitParameter("UserNVPRelationship");
			if (rls != null)
				setNVPs(rls);

		} catch (Exception e) {
			System.err.println(
					"Error initializing stub while " + stat + ":" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * @param json
	 *            object holding the admin role, the group to permission
	 *            relationships, the user to group relationships and the user
	 *            name-value pairs
	 */
	public StubUserGroupService(JSONObject json) {
		users = new HashMap<String, User>();
		groups = new HashMap<String, Group>();

		String stat = "";
		try {

			if (json == null)
				return;
			stat = " retrieving Service admin role from UserGroupAdminRole parameter";
			// Defaults to an empty string, whereas the servlet constructor leaves it null when the
			// parameter is absent.
			adminGroup = "";
			if (json.containsKey("UserGroupAdminRole"))
				this.adminGroup = json.get("UserGroupAdminRole").toString();

			stat = " retrieving Stub group-permission relationships from UserGroupRolePermissions parameter";
			if (json.containsKey("UserGroupStubRolePermissions"))
				setGroups(json.get("UserGroupStubRolePermissions").toString());

			stat = " retrieving Stub user-group relationships UserGroupStubUserRoles parameter";
			if (json.containsKey("UserGroupStubUserRoles"))
				setUsers(json.get("UserGroupStubUserRoles").toString());

			stat = " retrieving user nvp relationships from UserNVPReplationship parameter";

			if (json.containsKey("UserNVPRelationship"))
				setNVPs(json.get("UserNVPRelationship").toString());

		} catch (Exception e) {
			System.err.println(
					"Error initializing stub while " + stat + ":" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public Integer addUser(User user) {
		return 1;
	}

	@Override
	public User getUser(Integer userId) {
		return new User();
	}

	@Override
	public Collection<User> searchUsers(SearchCriteria obj) {
		// Group keys are uppercase, so groupName matches only in that case. The group's own user
		// list is returned, so changes to it alter the stub's data. A null criteria throws
		// NullPointerException.
		if (obj.groupName != null && groups.containsKey(obj.groupName)) {
			return groups.get(obj.groupName).getUsers();
		} else if (obj.applicationName != null) {
			return users.values();
		}
		return new ArrayList<User>();
	}

	public Group getGroup(String groupId) {
		return new Group();
	}

	public Group getGroup(Integer groupId) {
		return new Group();
	}

	@Override
	public Collection<Group> searchGroups(SearchCriteria obj) {
		// User keys are lowercase; the groups returned are those setUsers added, carrying only
		// name and machineName.
		if (obj.userName != null && users.containsKey(obj.userName)) {
			return users.get(obj.userName).getGroups();
		} else if (obj.applicationName != null) {
			return groups.values();
		}
		return new ArrayList<Group>();

	}

	public Application getApplication(Integer applicationId) {
		return new Application();
	}

	@Override
	public Collection<Application> searchApplications(SearchCriteria obj) {
		return new ArrayList<Application>();
	}

	@Override
	public User getUser(String userName) throws Exception {
		// Lowercasing makes lookups ignore case; an unknown name yields a new empty User, not
		// null.
		if (users.containsKey(userName.toLowerCase()))
			return users.get(userName.toLowerCase());
		return new User();
	}

	@Override
	public Collection<Group> getAllGroups() throws Exception {
		return groups.values();
	}

	@Override
	public Collection<User> getAllUsers() throws Exception {
		return users.values();
	}

	public Collection<String> getPermissions() throws Exception {
		return permissions;
	}

	@Override
	public HashSet<String> getNameValuePairIDs() throws Exception {
		return nvpnames;
	}

	private void setUsers(String userinfo) {
		// entries look like user:GROUP1|GROUP2,user2:GROUP3
		String entries[] = userinfo.split(",");
		// Example: Bob:dev|ops gives user bob and groups DEV and OPS. The group list is trimmed
		// only as a whole, so spaces around one name stay in its key, and anything after a second
		// colon is dropped.
		for (int entrynum = 0; entrynum < entries.length; entrynum++) {
			String[] roles = entries[entrynum].split(":");
			String userid = roles[0].trim().toLowerCase();
			String groupstr = roles[1].trim().toUpperCase();

			if (!users.containsKey(userid)) {
				User grp = new User();
				grp.setAdminGroup(this.adminGroup);
				grp.setUserName(userid);
				grp.setLdapId(userid);
				users.put(userid, grp);
			}
			User usr = users.get(userid);

			String[] grps = groupstr.split("\\|");
			for (int i = 0; i < grps.length; i++) {
				String groupid = grps[i].toUpperCase();
				// A group missing from the permissions parameter is created here with no
				// permissions.
				if (!groups.containsKey(groupid)) {
					Group newg = new Group();
					newg.setName(groupid);
					newg.setMachineName(groupid);
					groups.put(groupid, newg);
				}
				Group gr = groups.get(groupid);
				// The user holds a separate Group with only name and machineName; because
				// Group.equals compares machineName, a group already listed for this user is
				// skipped.
				Group newg = new Group();
				newg.setName(gr.getName());
				newg.setMachineName(gr.getMachineName());
				// add in the group if it doesn't already exist
				if (!usr.getGroups().contains(newg)) {
					usr.getGroups().add(newg);
					// Permissions are copied from the group as it is now, and only on first
					// adding, which is why setGroups must run before this method.
					usr.getPermissions().addAll(gr.getPermissions());
				}
				// add in the user if it doesn't exist in the group
				if (!gr.getUsers().contains(usr))
					gr.getUsers().add(usr);

			}
		}
	}

	private void setNVPs(String innvps) throws Exception {
		// entries look like user:name~value|name~value,user2:name~value
		String entries[] = innvps.split(",");
		for (int entrynum = 0; entrynum < entries.length; entrynum++) {
			String[] roles = entries[entrynum].split(":");
			String userid = roles[0].trim().toLowerCase();
			// Names and values keep their case and spaces; only the user id is trimmed and
			// lowercased.
			String nvplist = roles[1];

			// The user must already come from setUsers, otherwise construction stops at this step.
			if (!(users.containsKey(userid)))
				throw new Exception("Can't create stub: user " + userid + " not listed in UserGroupStubUserRoles parameter");
			User usr = users.get(userid);

			String[] nvps1 = nvplist.split("\\|");
			for (int i = 0; i < nvps1.length; i++) {
				String nvp[] = nvps1[i].split("~");

				if (!nvps.containsKey(nvp[0]))
					nvps.put(nvp[0], new HashSet<String>());
				nvpnames.add(nvp[0]);
				nvps.get(nvp[0]).add(nvp[1]);

				if (!usr.getNvps().containsKey(nvp[0]))
					usr.getNvps().put(nvp[0], new HashSet<NameValuePair>());
				// Each pair gets id 0 and an empty group code. Since NameValuePair equality
				// ignores case, Repo~X and Repo~x become one entry in the user's set, while nvps,
				// holding plain strings, keeps both values.
				NameValuePair nvpo = new NameValuePair("0", nvp[0], nvp[1], "");
				usr.getNvps().get(nvp[0]).add(nvpo);
			}
		}
	}

	private void setGroups(String rls) {
		// DSPDEV_DEVELOPER:DSPDEV_VIEW_PROJECT|DSPDEV_VIEW_OUTPUT|DSPDEV_VIEW_PROCESS|DSPDEV_CREATE|DSPDEV_EDIT|DSPDEV_RUN
		String entries[] = rls.split(",");
		for (int entrynum = 0; entrynum < entries.length; entrynum++) {
			String[] roles = entries[entrynum].split(":");
			// Example: dev:view|run creates group DEV with permissions VIEW and RUN, each also
			// added to the service-wide set.
			String groupid = roles[0].trim().toUpperCase();
			if (!groups.containsKey(groupid)) {
				Group grp = new Group();
				grp.setName(groupid);
				grp.setMachineName(groupid);
				groups.put(groupid, grp);
			}
			Group usr = groups.get(groupid);

			String permissionstr = roles[1];
			String[] grps = permissionstr.split("\\|");
			for (int i = 0; i < grps.length; i++) {
				String perm = grps[i].toUpperCase();
				if (!permissions.contains(perm))
					permissions.add(perm);

				if (!usr.getPermissions().contains(grps[i].toUpperCase()))
					usr.getPermissions().add(new Permission(perm, perm, perm));
			}
		}
	}

	/**
	 * Builds the stub from a sample configuration and prints one user.
	 */
	public static void main(String[] args) throws Exception {
		String params = "{\"UserGroupAdminRole\":\"DSPDEV_ADMIN\",\"UserGroupStubRolePermissions\":\"DSPDEV_ADMIN:DSPDEV_VIEW_PROJECT|DSPDEV_VIEW_OUTPUT|DSPDEV_VIEW_PROCESS|DSPDEV_CREATE|DSPDEV_EDIT|DSPDEV_RUN,DSPDEV_DEVELOPER:DSPDEV_VIEW_PROJECT|DSPDEV_VIEW_OUTPUT|DSPDEV_VIEW_PROCESS|DSPDEV_CREATE|DSPDEV_EDIT|DSPDEV_RUN,DSPDEV_BATCH_USER:DSPDEV_VIEW_PROJECT|DSPDEV_VIEW_OUTPUT|DSPDEV_VIEW_PROCESS|DSPDEV_RUN,DSPDEV_VIS_CONSUMER:DSPDEV_VIEW_OUTPUT\",";
		params += "\"UserNVPRelationship\":\"exampleuser1:PluginRepository~exampleuser1_HIPIE_Plugins|PluginRepository~HIPIE_Plugins\",";
		params += "\"UserGroupStubUserRoles\":\"exampleuser2:DSPDEV_ADMIN,exampleuser3:DSPDEV_ADMIN,exampleuser1:DSPDEV_ADMIN,testdspdevdeveloper:DSPDEV_DEVELOPER,testdspdevbatchuser:DSPDEV_BATCH_USER,testdspdevvisconsumer:DSPDEV_VIS_CONSUMER\"}";
		System.out.println(params);
		// parser mode flags
		JSONParser p = new JSONParser(960);

		// The JSON lists UserNVPRelationship before UserGroupStubUserRoles, yet the constructor
		// handles user roles first, so exampleuser1's pairs resolve.
		JSONObject json = (JSONObject) p.parse(params);

		StubUserGroupService tester = new StubUserGroupService(json);

		// This user gets DSPDEV_ADMIN's permissions and two values under PluginRepository.
		User usr = tester.getUser("exampleuser1");
		System.out.println(usr.toString());

	}

}
