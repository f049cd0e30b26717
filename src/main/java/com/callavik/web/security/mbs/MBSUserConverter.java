/*
 * Reads a User from an XML response that may use either snake_case or PascalCase element names,
 * such as login_id or LoginId. Plural wrapper children (roles, RoleData, groups, permissions and
 * nvps) are read again as a User through the XStream context, and only the matching collection of
 * that nested User is merged in. Singular children (Role, GroupRoleResult, Group, Permission and
 * NVP) are read as their element type and added directly. A user_data child instead replaces the
 * whole User, so fields and collections gathered from earlier siblings are not kept. Scalar
 * children then fill the profile, LDAP identity and error fields.
 */
package com.callavik.web.security.mbs;

import com.callavik.web.security.Application;
import com.callavik.web.security.Group;
import com.callavik.web.security.NameValuePair;
import com.callavik.web.security.Permission;
import com.callavik.web.security.User;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashSet;
import java.util.Map;

public class MBSUserConverter  implements Converter{

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class cls){
		if(cls.equals(User.class)){
			return true;
		}else{
			return false;
		}
	}
	
	public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
		
	}
	
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		User user = new User();
		
		while(reader.hasMoreChildren()){
			reader.moveDown();
			if("user_data".equals(reader.getNodeName())){
				user = (User) context.convertAnother(user, User.class);
			}
			
			if("roles".equals(reader.getNodeName() ) || "RoleData".equals(reader.getNodeName())   ){
				//Role Data
				User groups = (User) context.convertAnother(user, User.class);
				user.getGroups().addAll(groups.getGroups());
			}
			
			if("Role".equals(reader.getNodeName()) || "GroupRoleResult".equals(reader.getNodeName()) ){
				Group grp = (Group) context.convertAnother(user, Group.class);
				user.getGroups().add(grp);
			}
			
			if("groups".equals(reader.getNodeName() )){
				User groups = (User) context.convertAnother(user, User.class);
				user.getApplications().addAll(groups.getApplications());
			}
			
			if("Group".equals(reader.getNodeName())){
				Application grp = (Application) context.convertAnother(user, Application.class);
				user.getApplications().add(grp);
			}
			
			if("permissions".equals(reader.getNodeName())){
				User permissions = (User) context.convertAnother(user, User.class);
				user.getPermissions().addAll(permissions.getPermissions());
			}
			
			if("Permission".equals(reader.getNodeName())){
				Permission perm = (Permission) context.convertAnother(user, Permission.class);
				user.getPermissions().add(perm);
			}
			
			if("nvps".equals(reader.getNodeName())){
				User nvps = (User) context.convertAnother(user, User.class);
				// A key absent here takes the nested set object itself, while a key already
				// present gets the nested pairs added to its existing set.
				for(Map.Entry<String, HashSet<NameValuePair>> item : nvps.getNvps().entrySet()){
					if(!user.getNvps().containsKey(item.getKey())){
						user.getNvps().put(item.getKey(), item.getValue());
					}else{
						user.getNvps().get(item.getKey()).addAll(item.getValue());
					}
				}
			}
			
			if("NVP".equals(reader.getNodeName())){
				NameValuePair perm = (NameValuePair) context.convertAnother(user, NameValuePair.class);
				// Pairs are grouped by name: the first pair with a given name creates its set, and
				// later pairs with the same name join it.
				if(!user.getNvps().containsKey(perm.getName())){
					user.getNvps().put(perm.getName(), new HashSet<NameValuePair>());
				}
				user.getNvps().get(perm.getName()).add(perm);
			}
			
			if("login_id".equals(reader.getNodeName()) ||"LoginId".equals(reader.getNodeName())){
				String mbsusr = reader.getValue();
				user.setUserName(mbsusr);
				//Also Import LDAP IDS
				if(mbsusr.contains("@")){
					// split drops trailing empty strings. So jdoe@corp gives two parts and sets
					// the LDAP id JDOE and the domain CORP, while jdoe@ gives one part and a@b@c
					// gives three, and both of those leave the LDAP fields unset.
					String[] vals = mbsusr.split("@");
					if(vals != null && vals.length == 2){
						// A domain equal to mbs, ignoring case, leaves the LDAP fields unset, so
						// only the user name is kept.
						if(!vals[1].equalsIgnoreCase("mbs")){
							user.setLdapId(vals[0].toUpperCase());
							user.setLdapDomain(vals[1].toUpperCase());
						}
						
					}
				}
			}
			else if("first_name".equals(reader.getNodeName()) || "FirstName".equals(reader.getNodeName())){
				user.setFirstName(reader.getValue());
			}
			else if("Code".equals(reader.getNodeName())){
				// The PascalCase Code and Message elements fill the error fields; they have no
				// snake_case spelling here.
				user.setErrorCode(reader.getValue());
			}
			else if("Message".equals(reader.getNodeName())){
				user.setErrorMessage(reader.getValue());
			}
			else if("last_name".equals(reader.getNodeName()) || "LastName".equals(reader.getNodeName())){
				user.setLastName(reader.getValue());
			}
			else if("email_address".equals(reader.getNodeName()) || "EmailAddress".equals(reader.getNodeName())){
				user.setEmailAddress(reader.getValue());
			}
			else if("phone".equals(reader.getNodeName()) || "Phone".equals(reader.getNodeName())){
				user.setPhone(reader.getValue());
			}
			else if("employee_id".equals(reader.getNodeName()) || "EmployeeId".equals(reader.getNodeName())){
				user.setEmployeeId(reader.getValue());
			}
			else if("phoneExt".equals(reader.getNodeName()) || "PhoneExt".equals(reader.getNodeName())){
				user.setPhoneExt(reader.getValue());
			}
			else if("enabled".equals(reader.getNodeName()) || "Status".equals(reader.getNodeName())){
				// Either enabled or Status is stored as its raw text through setEnabled, with no
				// conversion here.
				user.setEnabled(reader.getValue());
			}
			
			reader.moveUp();
		}
		
		return user;
	}
	
	
}
