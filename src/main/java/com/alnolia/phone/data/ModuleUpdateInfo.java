/*
 * Plain holder of the module check answer; version names the offered module.
 */
package com.alnolia.phone.data;

/**
 * The download-engine module check; url and md5 describe the new module when update is true.
 */
public class ModuleUpdateInfo {

	public boolean update;
	public String url;
	public String md5;
	public String version;

}
