/*
 * Holds one task's settings; getDir and getBaseUrl derive from them the task folder and the base
 * URL for relative playlist entries.
 */
package com.jay.down.config;

import java.io.File;

/*******************************
 * 下载任务配置
 */
public class DownConfig {

	private String id = "";// 下载任务ID，也是任务在根目录下的文件夹名

	private String root;// 下载根目录

	private String downUrl;// 下载地址

	private String v1 = "";// 加密播放列表的密钥：前16位为key，后16位为IV

	private int threadNum = 3;// 下载线程数

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public String getV1() {
		return v1;
	}

	public void setV1(String v1) {
		this.v1 = v1;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	/*******************************
	 * 任务文件所在目录：root/id，id为空时即root
	 */
	public File getDir() {
		// If setRoot was never called, root is null and this is just the relative path id,
		// resolved against the working directory.
		return new File(root, id);
	}

	/*******************************
	 * 下载地址最后一个'/'之前的部分（不含'?'之后的参数），相对地址以此为基准
	 */
	public String getBaseUrl() {
		String url = downUrl.split("\\?")[0];
		return url.substring(0, url.lastIndexOf('/') + 1);
	}
}
