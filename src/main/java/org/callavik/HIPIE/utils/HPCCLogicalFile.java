/*
 * Holds one entry of a logical file listing as plain properties, where each private field has a
 * getter and setter that store and return the value unchanged, with no checks or conversions.
 */
package org.callavik.HIPIE.utils;

/**
 * A logical file (or a directory of the file scope) as HPCCConnection.getFilenames lists it.
 */
public class HPCCLogicalFile {
	private String fileName;
	/**
	 * Boxed like the other flags and the record count, so it stays null until a setter runs, and
	 * unboxing getIsDirectory into a boolean would then throw NullPointerException.
	 */
	private Boolean isDirectory;
	private String scope;
	private Boolean superfile;
	private Boolean compressed;
	private String clusterName;
	private Long recordCount;
	/**
	 * Kept as text exactly as it was set, because no date parsing happens here.
	 */
	private String modified;
	private String owner;

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public Boolean getIsDirectory() { return isDirectory; }
	public void setIsDirectory(Boolean isDirectory) { this.isDirectory = isDirectory; }
	public String getScope() { return scope; }
	public void setScope(String scope) { this.scope = scope; }
	public Boolean getSuperfile() { return superfile; }
	public void setSuperfile(Boolean superfile) { this.superfile = superfile; }
	public Boolean getCompressed() { return compressed; }
	public void setCompressed(Boolean compressed) { this.compressed = compressed; }
	public String getClusterName() { return clusterName; }
	public void setClusterName(String clusterName) { this.clusterName = clusterName; }
	public Long getRecordCount() { return recordCount; }
	public void setRecordCount(Long recordCount) { this.recordCount = recordCount; }
	public String getModified() { return modified; }
	public void setModified(String modified) { this.modified = modified; }
	public String getOwner() { return owner; }
	public void setOwner(String owner) { this.owner = owner; }
}
