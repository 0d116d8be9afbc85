// 示例：调用方如何使用本库。用法：java -cp target/classes example/DownExample.java <播放列表URL> <根目录> <ID> [v1]

import java.io.File;

import com.jay.down.HttpServerManager;
import com.jay.down.config.DownConfig;
import com.jay.down.listener.IDownListener;

public class DownExample {

	public static void main(String[] args) {
		// init gets the root folder from the second argument before any listener or task is added.
		HttpServerManager.getInstance().init(args[1]);

		DownConfig config = new DownConfig();
		config.setDownUrl(args[0]);
		// The ID keys the listener below and also names the folder under the root that receives
		// the files, as in DownConfig.getDir.
		config.setId(args[2]);
		// Without a fourth argument v1 keeps its empty default, just as the plain-playlist test
		// leaves it unset.
		if (args.length > 3) {
			config.setV1(args[3]);
		}

		// Registered before startDown, as in the tests, so that callbacks from the very start of
		// the task reach it.
		HttpServerManager.getInstance().addListener(config.getId(), new IDownListener() {
			public void onStart() {
				System.out.println("[示例] 开始");
			}

			public void onProgress(int percent) {
				System.out.println("[示例] 进度：" + percent);
			}

			public void onDownSize(long totalSize) {
				System.out.println("[示例] 已下载：" + totalSize);
			}

			public void onSpeed(long curSpeed) {
				System.out.println("[示例] 速度：" + curSpeed);
			}

			public void onDownloading(long fileSize, int curTs, int totalTs) {
				System.out.println("[示例] 第" + curTs + "/" + totalTs + "个文件，大小：" + fileSize);
			}

			public void onSuccess(File file) {
				System.out.println("[示例] 完成：" + file.getAbsolutePath());
			}

			// code is an HTTP status, or a value under 100 when no response came, e.g. when the
			// site is unreachable.
			public void onDownError(int code, Throwable error) {
				System.out.println("[示例] 出错：" + code + " " + error.getMessage());
			}
		});
		// 任务在库的线程中进行，完成或出错后程序自行结束
		HttpServerManager.getInstance().startDown(config);
	}
}
