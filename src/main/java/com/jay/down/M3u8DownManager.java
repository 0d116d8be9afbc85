/*
 * Tracks one M3u8Downloader and one listener list per task id, where the id comes from
 * DownConfig.getId(). start runs on its own thread, waits one second, then reuses or creates the
 * downloader for that id. Each new downloader gets a DownListener bound to the id, which reads the
 * id's listener list at every event. Listeners added or removed after a download starts therefore
 * take effect on the next event. stop and remove find the downloader by the same id.
 */
package com.jay.down;

import com.jay.down.config.DownConfig;
import com.jay.down.listener.IDownListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class M3u8DownManager {

	/**
	 * Task id to downloader; an entry lives until remove is called for that id.
	 */
	private Map<String, M3u8Downloader> m3u8DownloaderMaps = new HashMap<>();

	/**
	 * Task id to external observers; DownListener reads this map at every event.
	 */
	private Map<String, List<IDownListener>> downloaderListenerMaps = new HashMap<>();

	/********************************
	 * 开始下载
	 * 
	 * @param downConfig
	 */
	public void start(final DownConfig downConfig) {
		
		// Every call starts a separate thread, so start returns at once and the download runs off
		// the caller's thread.
		new Thread() {
			public void run() {
				try {
					// 休眠1秒钟后再开始下载
					Thread.sleep(1000);
					
					// Built on every call but only handed over when a new downloader is created; a
					// reused downloader keeps the listener it was built with.
					DownListener listener = new DownListener(downConfig.getId());

					M3u8Downloader m3u8Downloader = m3u8DownloaderMaps.get(downConfig.getId());
					if (m3u8Downloader == null) {
						m3u8Downloader = new M3u8Downloader(listener);
						m3u8DownloaderMaps.put(downConfig.getId(), m3u8Downloader);
					}
					// A reused downloader is started again with the new config, replacing the
					// config it held before.
					m3u8Downloader.start(downConfig);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/********************************
	 * 添加全局通知监听
	 * 
	 * @param id
	 *            为下载任务ID，可以将下载流目录当作ID
	 * @param listener
	 */
	public void addListener(String id, IDownListener listener) {
		// The list is created lazily; adding the same listener twice stores it twice, and it is
		// then notified twice per event.
		List<IDownListener> listeners = downloaderListenerMaps.get(id);
		if (listeners == null) {
			listeners = new ArrayList<IDownListener>();
			downloaderListenerMaps.put(id, listeners);
		}
		listeners.add(listener);
	}

	public void removeListener(String id) {
		// Drops every observer for the id; the downloader keeps running and its events then reach
		// no one.
		downloaderListenerMaps.remove(id);
	}

	public void removeListener(String id, IDownListener listener) {
		List<IDownListener> listeners = downloaderListenerMaps.get(id);
		if (listeners != null) {
			// List.remove(Object) drops only the first equal entry, so a listener added twice
			// needs two calls.
			listeners.remove(listener);
		}
	}

	/********************************
	 * 停止下载
	 * 
	 * @param downConfig
	 */
	public void stop(DownConfig downConfig) {
		// An unknown id is ignored.
		M3u8Downloader m3u8Downloader = m3u8DownloaderMaps.get(downConfig.getId());
		if (m3u8Downloader != null) {
			m3u8Downloader.stop();
		}
	}

	/********************************
	 * 移除下载任务
	 * 
	 * @param downConfig
	 */
	public void remove(DownConfig downConfig) {
		// Stopping first means the running transfer is told to exit before the manager loses its
		// only reference to the downloader.
		stop(downConfig);
		m3u8DownloaderMaps.remove(downConfig.getId());
	}

	/*******************************
	 * TS资源下载监听：将进度通知给对应观察者
	 */
	class DownListener implements IDownListener {

		/**
		 * Key into downloaderListenerMaps; fixed when the downloader is created.
		 */
		String id = "";

		public DownListener(String id) {
			this.id = id;
		}

		@Override
		public void onStart() {
			// getOrDefault supplies an empty list for ids with no observers, so the loop simply
			// does not run; only onStart catches exceptions thrown by observers, while the other
			// callbacks let them reach the caller.
			List<IDownListener> listeners = downloaderListenerMaps.getOrDefault(id, new ArrayList<IDownListener>());
			System.out.println("开始获取资源" + listeners.size());
			try {
				for (int i = 0; i < listeners.size(); i++) {
					IDownListener listener = listeners.get(i);
					if (listener != null) {
						listener.onStart();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProgress(int percent) {
			System.out.println("当前进度：" + percent);
			List<IDownListener> listeners = downloaderListenerMaps.getOrDefault(id, new ArrayList<IDownListener>());
			for (int i = 0; i < listeners.size(); i++) {
				IDownListener listener = listeners.get(i);
				if (listener != null) {
					listener.onProgress(percent);
				}
			}

		}

		@Override
		public void onDownSize(long totalSize) {
			System.out.println("当前下载大小：" + totalSize);
			List<IDownListener> listeners = downloaderListenerMaps.getOrDefault(id, new ArrayList<IDownListener>());
			for (int i = 0; i < listeners.size(); i++) {
				IDownListener listener = listeners.get(i);
				if (listener != null) {
					listener.onDownSize(totalSize);
				}
			}

		}

		@Override
		public void onSpeed(long curSpeed) {
			System.out.println("当前下载速度：" + curSpeed);
			List<IDownListener> listeners = downloaderListenerMaps.getOrDefault(id, new ArrayList<IDownListener>());
			for (int i = 0; i < listeners.size(); i++) {
				IDownListener listener = listeners.get(i);
				if (listener != null) {
					listener.onSpeed(curSpeed);
				}
			}
		}

		@Override
		public void onDownloading(long fileSize, int curTs, int totalTs) {
			System.out.println("当前下载文件大小：" + fileSize + "-- 当前正在下载第" + curTs + "个文件，总文件数:" + totalTs);
			List<IDownListener> listeners = downloaderListenerMaps.getOrDefault(id, new ArrayList<IDownListener>());
			for (int i = 0; i < listeners.size(); i++) {
				IDownListener listener = listeners.get(i);
				if (listener != null) {
					listener.onDownloading(fileSize, curTs, totalTs);
				}
			}

		}

		@Override
		public void onSuccess(File file) {
			System.out.println("下载成功:" + file.getName());
			List<IDownListener> listeners = downloaderListenerMaps.getOrDefault(id, new ArrayList<IDownListener>());
			for (int i = 0; i < listeners.size(); i++) {
				IDownListener listener = listeners.get(i);
				if (listener != null) {
					listener.onSuccess(file);
				}
			}
		}

		@Override
		public void onDownError(int code, Throwable error) {
			System.out.println("下载出错：" + code + "---" + error.getMessage());
			List<IDownListener> listeners = downloaderListenerMaps.getOrDefault(id, new ArrayList<IDownListener>());
			for (int i = 0; i < listeners.size(); i++) {
				IDownListener listener = listeners.get(i);
				if (listener != null) {
					listener.onDownError(code, error);
				}
			}
		}

	}
}
