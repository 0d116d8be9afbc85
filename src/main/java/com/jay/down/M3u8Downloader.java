/*
 * Downloads the configured URL through FileDownloadered and forwards its events to one
 * IDownListener. When the finished file's name contains ".m3u8", the file is read, first through
 * AES decryption if V1 is set, and turned into an M3U8 of entries. That M3U8 is then handed to a
 * TsDonwloader, which fetches the entries. stop exits whichever of the two stages exists.
 */
package com.jay.down;

import com.jay.down.config.AESUtils;
import com.jay.down.config.DownConfig;
import com.jay.down.listener.DownloadProgressListener;
import com.jay.down.listener.IDownListener;
import com.jay.down.model.M3U8;
import com.jay.down.model.M3U8Ts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class M3u8Downloader {

	private TsDonwloader tsDownloader;

	private IDownListener downListener;

	/**
	 * Total from the previous size report; speed is the change between two reports, for example
	 * 1000 then 2500 gives 1500.
	 */
	private long lastSize = 0;

	private DownConfig config;

	public M3u8Downloader(IDownListener listener) {
		this.downListener = listener;
	}

	/****************************
	 * 开始下载
	 * 
	 * @param downConfig
	 *            下载配置
	 */
	public void start(DownConfig downConfig) {
		this.config = downConfig;
		loader = new FileDownloadered(config, new DownloadProgressListener() {
			@Override
			public void onStart() {
				if (downListener != null) {
					downListener.onStart();
				}
			}
			
			@Override
			public void onDownloadSize(long totalSize) {
				long downSpeed = totalSize - lastSize;
				lastSize = totalSize;
				if (downListener != null) {
					downListener.onDownSize(totalSize);
					downListener.onSpeed(downSpeed);
				}

			}

			@Override
			public void onDownSuccess(File file) {
				if (downListener != null) {
					downListener.onSuccess(file);
				}
				// Success is reported for every downloaded file first; only a playlist goes on to
				// be parsed.
				if (!file.getName().contains(".m3u8")) {
					return;
				}
				// 解析M3U8文件
				BufferedReader reader;
				try {
					InputStream reInputStream = null;
					// V1 must hold at least 16 characters: the first 16 form one AES argument and
					// the rest form the other.
					if(config.getV1().length()>0) {
						reInputStream = AESUtils.getInputStream(new FileInputStream(file), config.getV1().substring(0, 16), config.getV1().substring(16));
					}else {
						reInputStream = new FileInputStream(file);
					}
					reader = new BufferedReader(new InputStreamReader(reInputStream));
					M3U8 m3u8 = new M3U8();
					m3u8.setBasepath(config.getBaseUrl());
					float seconds = 0;
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.startsWith("#")) {
							// 时长
							if (line.startsWith("#EXTINF:")) {
								// Removes the 8-character "#EXTINF:" prefix and any text after the
								// comma, so "#EXTINF:9.5,title" gives 9.5.
								line = line.substring(8);
								if (line.contains(",")) {
									line = line.substring(0, line.indexOf(","));
								}
								seconds = Float.parseFloat(line);
							} else if (line.startsWith("#EXT-X-KEY:") && line.contains("URI=")) {// 此处为AES密钥
								// For URI="k.key", the value starts just past URI= and the opening
								// quote, and endIndex - 1 lands on the closing quote, giving
								// k.key.
								int startIndex = line.indexOf("URI=");
								int endIndex = line.indexOf("\"", startIndex + "URI=".length() + 1) + 1;
								line = line.substring(startIndex + "URI=".length() + 1, endIndex - 1);
								// The key URI is queued like a segment with duration 0, so it is
								// downloaded along with the media files.
								m3u8.addTs(new M3U8Ts(line, 0));
							}
						} else if (line.length() > 0) {
							// Any non-empty line that is not a tag is treated as a segment URI and
							// gets the last EXTINF duration, which is then reset to 0.
							m3u8.addTs(new M3U8Ts(line, seconds));
							seconds = 0;
						}
					}
					reader.close();
					// 下载TS资源
					downTs(m3u8);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onDownError(int code, Throwable error) {
				if (downListener != null) {
					downListener.onDownError(code, error);
				}
			}
		});
		try {
			loader.download();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void downTs(M3U8 m3u8) {
		if (m3u8 == null)
			return;
		// Created only once; a later playlist on this downloader restarts the existing
		// TsDonwloader instead of building one from the new list.
		if (tsDownloader == null) {
			tsDownloader = new TsDonwloader(m3u8, config.getDir(), downListener);
		}
		tsDownloader.start();
	}

	/*****************************
	 * 停止下载
	 */
	public void stop() {
		if (loader != null) {
			loader.exit();
		}
		if (tsDownloader != null) {
			tsDownloader.stop();
		}
	}

	/**
	 * The current playlist transfer, kept so that stop can call exit on it.
	 */
	FileDownloadered loader;
}
