/*
 * Process-wide singleton front end that forwards start, stop, remove and listener calls to one
 * M3u8DownManager. init must run before any other call, because the manager field stays null until
 * then. A non-empty root given to init overrides the root of every config passed to startDown.
 */
package com.jay.down;

import com.jay.down.config.DownConfig;
import com.jay.down.listener.IDownListener;

public class HttpServerManager {

	public static int PORT = 8080;// 默认端口号

	/**
	 * An empty string means "keep the root already set in each DownConfig"; init replaces it.
	 */
	private String ROOT = "";

	private static HttpServerManager instance = new HttpServerManager();

	private M3u8DownManager m3u8DownManager;

	public static HttpServerManager getInstance() {
		return instance;
	}

	/**
	 * Each call builds a fresh manager, so downloaders and listeners registered through an earlier
	 * manager are no longer reachable from here.
	 */
	public void init(String root) {
		ROOT = root;
		m3u8DownManager = new M3u8DownManager();
	}

	/********************************
	 * 开始下载
	 * 
	 * @param downConfig
	 */
	public void startDown(DownConfig downConfig) {
		// Only a non-empty root is copied; with the default "" the caller's own config root is
		// used unchanged.
		if (ROOT.length() > 0) {
			downConfig.setRoot(ROOT);
		}
		m3u8DownManager.start(downConfig);
	}

	/********************************
	 * 添加全局通知监听
	 * 
	 * @param id
	 *            为下载任务ID，可以将下载流目录当作ID
	 * @param listener
	 */
	public void addListener(String id, IDownListener listener) {
		m3u8DownManager.addListener(id, listener);
	}

	public void removeListener(String id) {
		m3u8DownManager.removeListener(id);
	}

	public void removeListener(String id, IDownListener listener) {
		m3u8DownManager.removeListener(id, listener);
	}

	/********************************
	 * 停止下载
	 * 
	 * @param downConfig
	 */
	public void stopDown(DownConfig downConfig) {
		m3u8DownManager.stop(downConfig);
	}

	/********************************
	 * 移除下载任务
	 * 
	 * @param downConfig
	 */
	public void removeDown(DownConfig downConfig) {
		m3u8DownManager.remove(downConfig);
	}

}
