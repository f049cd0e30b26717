/*
 * Holds a permission's name, code and description, built empty then filled by setters or in one
 * constructor call; equality and hash use only name and code, so a HashSet of them, as in User,
 * keeps one entry per pair.
 */
package com.callavik.web.security;

import java.util.Objects;

/**
 * A permission a group grants. Equality depends on name and code.
 */
public class Permission {

	String name;
	String code;
	String description;

	public Permission() {
	}

	public Permission(String name, String code, String description) {
		this.name = name;
		this.code = code;
		this.description = description;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Code X and name Y print as "X (Y)"; description is left out.
		return code + " (" + name + ")";
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Permission))
			return false;
		Permission p = (Permission) object;
		// Objects.equals lets a null name or code match another null.
		return Objects.equals(name, p.name) && Objects.equals(code, p.code);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, code);
	}
}
