/*
 * Reads a Group, or role, from XML that may use either of two naming styles, such as role_name or
 * Name. Wrapper children are read again through the XStream context: Role and GroupRoleResult as a
 * whole Group, RoleUserData as a Group whose users are kept, and UserDataLoginId as a User. Each
 * group_code or GroupCode child adds a new Application to the group, so several codes give several
 * applications.
 */
package com.callavik.web.security.mbs;

import com.callavik.web.security.Application;
import com.callavik.web.security.Group;
import com.callavik.web.security.User;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class MBSRoleConverter implements Converter{

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class cls){
		if(cls.equals(Group.class)){
			return true;
		}else{
			return false;
		}
	}
	
	public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
		
	}
	
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Group group = new Group();
		
		while(reader.hasMoreChildren()){
			reader.moveDown();
			// The recursive result replaces group, carrying over any users and applications gathered
			// from earlier siblings.
			if("Role".equals(reader.getNodeName())  || "GroupRoleResult".equals(reader.getNodeName()) ){
				//Get MOre
				Group nested = (Group) context.convertAnother(group, Group.class);
				nested.getUsers().addAll(group.getUsers());
				nested.getApplications().addAll(group.getApplications());
				group = nested;
			}
			// Only the users of this nested Group are taken; its name, code and applications are
			// dropped.
			if("RoleUserData".equals(reader.getNodeName()) ){
				//Get MOre
				Group roleData = (Group) context.convertAnother(group, Group.class);
				group.getUsers().addAll(roleData.getUsers());
			}
			if("UserDataLoginId".equals(reader.getNodeName()) ){
				User usr = (User) context.convertAnother(group, User.class);
				// The user is added only when getUsers() does not already contain an equal one, so
				// a login repeated across children is kept once.
				if(!group.getUsers().contains(usr)){
					group.getUsers().add(usr);
				}
			}
			
			if("group_code".equals(reader.getNodeName()) || "GroupCode".equals(reader.getNodeName()) ){
				Application app = new Application();
				// The code goes into the application's name, not its machine name; for example,
				// GroupCode ADMIN yields an Application named ADMIN.
				app.setName(reader.getValue());
				group.getApplications().add(app);
			}
			else if("role_name".equals(reader.getNodeName()) || "Name".equals(reader.getNodeName()) ){
				group.setName(reader.getValue());
			}
			else if("role_code".equals(reader.getNodeName()) || "Code".equals(reader.getNodeName()) ){
				group.setMachineName(reader.getValue());
			}
			else if("role_description".equals(reader.getNodeName()) || "Description".equals(reader.getNodeName()) ){
				group.setDescription(reader.getValue());
			}
			
			reader.moveUp();
		}
		
		return group;
	}
	
	
}
