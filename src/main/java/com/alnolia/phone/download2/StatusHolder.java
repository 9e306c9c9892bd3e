/*
 * Mutable cancel flag shared by ApkDownloadTask and DeviceUtils.copyToFile.
 */
package com.alnolia.phone.download2;

public class StatusHolder {

	// 1 while downloading, 2 once cancelled
	public int state = 1;
}
