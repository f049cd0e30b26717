/*
 * Reads a Permission from XML, accepting two spellings for each field: Description or
 * permission_description, Name or permission_name, and Code or permission_code. A
 * RolePermissionResult or PermissionData child is read again as a Permission through the XStream
 * context. That nested result replaces the one being filled, so later siblings set fields on it.
 */
package com.callavik.web.security.mbs;

import com.callavik.web.security.Permission;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class MBSPermissionConverter implements Converter{

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class cls){
		if(cls.equals(Permission.class)){
			return true;
		}else{
			return false;
		}
	}
	
	public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
		
	}
	
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Permission perm = new Permission();
		
		while(reader.hasMoreChildren()){
			reader.moveDown();
			if("RolePermissionResult".equals(reader.getNodeName()) || "PermissionData".equals(reader.getNodeName())){
				//Get MOre
				perm = (Permission) context.convertAnother(perm, Permission.class);
			}
			
			// A wrapper child keeps its name after it is converted, so none of these branches also
			// fire for it; other unknown children are ignored.
			if("Description".equals(reader.getNodeName()) || "permission_description".equals(reader.getNodeName())){
				perm.setDescription(reader.getValue());
			}else if("Name".equals(reader.getNodeName()) || "permission_name".equals(reader.getNodeName()) ){
				perm.setName(reader.getValue());
			}else if("Code".equals(reader.getNodeName()) || "permission_code".equals(reader.getNodeName())){
				perm.setCode(reader.getValue());
			}
			
			reader.moveUp();
		}
		
		return perm;
	}
	
	
}
