// Stand-in for the data platform's web-service client: message type of the attribute service, one attribute
// (a module's named text of a type: ecl, kel, dud, cmp) as the stand-in platform (org.lanvira.ws.standin) keeps it.
package org.lanvira.ws.client.gen.extended.wsattributes.v1_21;

public class ECLAttribute
{
	private String moduleName;
	private String name;
	private String type;
	private String modifiedDate;
	private String modifiedBy;
	private String text;

	public String getModuleName() { return moduleName; }
	public void setModuleName(String moduleName) { this.moduleName = moduleName; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	/** Last change, as yyyy-MM-ddTHH:mm:ssZ in UTC. */
	public String getModifiedDate() { return modifiedDate; }
	public void setModifiedDate(String modifiedDate) { this.modifiedDate = modifiedDate; }
	public String getModifiedBy() { return modifiedBy; }
	public void setModifiedBy(String modifiedBy) { this.modifiedBy = modifiedBy; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
}
