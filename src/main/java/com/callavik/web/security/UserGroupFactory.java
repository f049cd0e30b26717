package com.callavik.web.security;

import com.callavik.web.security.mbs.MBSUserGroupService;

import net.minidev.json.JSONObject;

/**
 * Makes the user/group service that an AUTH setting names: MBS when it gives the service's URL,
 * else the stub built from the setting's own users and groups.
 */
public class UserGroupFactory {

	public static IUserGroupService GetService(JSONObject json) throws Exception {
		if (json != null && json.containsKey("UserGroupSvcUrl"))
			return new MBSUserGroupService(json);
		return new StubUserGroupService(json);
	}
}
