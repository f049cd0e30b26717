/*
 * Holds one named value with an id and a group code, plus error and XML-source text that is only
 * read and written through accessors. Equality and hashing look only at name and value and ignore
 * case, so such pairs collapse to one entry in a hash set. Ordering is case-sensitive, by name and
 * then value.
 */
package com.callavik.web.security;

public class NameValuePair implements Comparable<NameValuePair> {
	String user_nvp_id;
	String nvp_name;
	String nvp_value;
	String group_code;
	String errorCode, errorMessage, xmlSource;

	public String getErrorCode() {
		return errorCode;
	}

	public NameValuePair(String nvp_id, String name, String value, String group_code) {
		super();
		this.user_nvp_id = nvp_id;
		this.nvp_name = name;
		this.nvp_value = value;
		this.group_code = group_code;
	}

	public NameValuePair() {
		super();
	}

	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * Prints only id, name, value and group code, each line led by prefix; the error and XML
	 * fields are left out.
	 */
	public String toString(String prefix) {
		StringBuffer sb = new StringBuffer();
		sb.append(prefix).append("nvp_id:").append(String.valueOf(user_nvp_id)).append("\n");
		sb.append(prefix).append("name:").append(String.valueOf(nvp_name)).append("\n");
		sb.append(prefix).append("value:").append(String.valueOf(nvp_value)).append("\n");
		sb.append(prefix).append("group_code:").append(String.valueOf(group_code)).append("\n");
		return sb.toString();
	}

	public String getXmlSource() {
		return xmlSource;
	}

	public void setXmlSource(String xmlSource) {
		this.xmlSource = xmlSource;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getGroupCode() {
		return group_code;
	}

	public void setGroupCode(String group_code) {
		this.group_code = group_code;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof NameValuePair)) {
			return false;
		}
		NameValuePair nvp = ((NameValuePair) object);

		// A null name or value on the argument makes the pairs unequal, even when this pair's
		// field is also null.
		if (nvp.getName() == null)
			return false;
		if (!nvp.getName().equalsIgnoreCase(nvp_name))
			return false;

		if (nvp.getValue() == null)
			return false;
		if (!nvp.getValue().equalsIgnoreCase(nvp_value))
			return false;
		return true;
	}

	/**
	 * Maps each character to upper and then lower case, as equalsIgnoreCase compares them, so
	 * pairs that equals treats as the same share a hash: Repo~X and REPO~x both hash as repo and
	 * x.
	 */
	@Override
	public int hashCode() {
		return 31 * foldHash(nvp_name) + foldHash(nvp_value);
	}

	private static int foldHash(String s) {
		if (s == null)
			return 0;
		int h = 0;
		for (int i = 0; i < s.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		return h;
	}

	/**
	 * A null name on this pair sorts it first, then a null value; otherwise it compares
	 * case-sensitively by name, with ties broken by value.
	 */
	@Override
	public int compareTo(NameValuePair u2) {
		if (u2 == null)
			return 1;
		if (nvp_name == null)
			return -1;
		if (u2.getName() == null)
			return 1;

		if (nvp_value == null)
			return -1;
		if (u2.getValue() == null)
			return 1;

		if (nvp_name.equals(u2.getName())) {
			return nvp_value.compareTo(u2.getValue());
		} else
			return nvp_name.compareTo(u2.getName());
	}

	public String getUserNvpId() {
		return user_nvp_id;
	}

	public void setUserNvpId(String code) {
		this.user_nvp_id = code;
	}

	public String getName() {
		return nvp_name;
	}

	public void setName(String name) {
		this.nvp_name = name;
	}

	public String getValue() {
		return nvp_value;
	}

	public void setValue(String val) {
		this.nvp_value = val;
	}

}
