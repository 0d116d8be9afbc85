/*
 * Collects a playlist's entries in order, with each address made absolute.
 */
package com.jay.down.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/*******************************
 * 解析后的M3U8播放列表
 */
public class M3U8 {

	private String basepath = "";// 相对地址的基准URL

	private List<M3U8Ts> tsList = new ArrayList<M3U8Ts>();

	public void setBasepath(String basepath) {
		this.basepath = basepath;
	}

	/*******************************
	 * 添加资源：相对地址按basepath解析为完整URL，完整URL保持不变
	 * 
	 * @param ts
	 */
	public void addTs(M3U8Ts ts) throws MalformedURLException {
		ts.file = new URL(new URL(basepath), ts.getFile()).toString();
		tsList.add(ts);
	}

	public List<M3U8Ts> getTsList() {
		return tsList;
	}
}
