/*
 * Holds an application's name, machine name and description, set through setters and printed by
 * toString as one prefixed "key:value" line per field; a null field prints as "null".
 */
package com.callavik.web.security;

/**
 * An application (in MBS, a group code) that users and groups belong to.
 */
public class Application {

	String name;
	String machineName;
	String description;

	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * User.toString passes its own prefix plus four spaces, so each application nests under that
	 * user's "applications:" heading.
	 */
	public String toString(String prefix) {
		StringBuffer sb = new StringBuffer();
		sb.append(prefix).append("name:").append(String.valueOf(name)).append("\n");
		sb.append(prefix).append("machineName:").append(String.valueOf(machineName)).append("\n");
		sb.append(prefix).append("description:").append(String.valueOf(description)).append("\n");
		return sb.toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
