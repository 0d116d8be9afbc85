/*
 * One playlist entry; file is package-private so that M3U8.addTs can replace it with the resolved
 * absolute URL.
 */
package com.jay.down.model;

/*******************************
 * M3U8中的一个资源（TS文件或密钥文件）
 */
public class M3U8Ts {

	String file;// 资源地址，由M3U8按basepath解析为完整URL

	private float seconds;// 时长

	public M3U8Ts(String file, float seconds) {
		this.file = file;
		this.seconds = seconds;
	}

	public String getFile() {
		return file;
	}
}
