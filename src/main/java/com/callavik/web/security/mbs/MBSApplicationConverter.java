/*
 * Reads an Application from an XML element by visiting each child in turn. The group_name,
 * group_code and group_description children set the name, machine name and description. A Group
 * child is passed back to the XStream context to be read as an Application, and that result
 * replaces the one being filled.
 */
package com.callavik.web.security.mbs;

import com.callavik.web.security.Application;
import com.callavik.web.security.Group;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class MBSApplicationConverter  implements Converter{

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class cls){
		// Matches only the exact Application class; subclasses are not claimed.
		if(cls.equals(Application.class)){
			return true;
		}else{
			return false;
		}
	}
	
	public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
		
	}
	
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Application app = new Application();
		
		while(reader.hasMoreChildren()){
			reader.moveDown();
			if("Group".equals(reader.getNodeName())){
				//Get MOre
				app = (Application) context.convertAnother(app, Application.class);
			}
			if("group_name".equals(reader.getNodeName())){
				app.setName(reader.getValue());
			}
			if("group_code".equals(reader.getNodeName())){
				app.setMachineName(reader.getValue());
			}
			if("group_description".equals(reader.getNodeName())){
				app.setDescription(reader.getValue());
			}
			// Every child entered by moveDown is left here, so the loop can reach the next
			// sibling.
			reader.moveUp();
		}
		
		return app;
	}
	
	
}
