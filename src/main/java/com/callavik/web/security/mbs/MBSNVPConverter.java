/*
 * Reads one NameValuePair from XML, setting its value, name, user NVP id and group code from the
 * nvp_value, nvp_name, user_nvp_id and group_code children. A wrapper child named nvps or nvp is
 * handed back to the XStream context as another NameValuePair, and that result replaces the pair
 * built so far.
 */
package com.callavik.web.security.mbs;

import com.callavik.web.security.NameValuePair;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class MBSNVPConverter implements Converter{

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class cls){
		if(cls.equals(NameValuePair.class)){
			return true;
		}else{
			return false;
		}
	}
	
	public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
		
	}
	
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		NameValuePair perm = new NameValuePair();
		
		while(reader.hasMoreChildren()){
			reader.moveDown();
			if("nvps".equals(reader.getNodeName()) || "nvp".equals(reader.getNodeName())){
				//Get MOre
				perm = (NameValuePair) context.convertAnother(perm, NameValuePair.class);
			}
			
			// An element carries one name, so at most one setter runs per child, and unrecognised
			// children are skipped without error.
			if("nvp_value".equals(reader.getNodeName())){
				perm.setValue(reader.getValue());
			}else if("nvp_name".equals(reader.getNodeName())){
				perm.setName(reader.getValue());
			}else if("user_nvp_id".equals(reader.getNodeName())){
				perm.setUserNvpId(reader.getValue());
			}else if("group_code".equals(reader.getNodeName())){
				perm.setGroupCode(reader.getValue());
			}
			
			reader.moveUp();
		}
		
		return perm;
	}
	
	
}
