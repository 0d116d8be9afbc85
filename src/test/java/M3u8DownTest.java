/*
 * Runs HttpServerManager end to end against StubVideoSite, a local Jetty server over a temporary
 * folder. Each test writes seeded random files and a playlist into the site folder, then registers
 * a Recorder for a task ID before startDown. finish waits until the Recorder hears 100%, an error
 * or its own stop, and until the task thread ends. The landed files under root/ID are then
 * compared byte for byte. The manager comes from getInstance and gets a fresh root in every setUp.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jay.down.HttpServerManager;
import com.jay.down.config.DownConfig;
import com.jay.down.listener.IDownListener;

/*******************************
 * 通过HttpServerManager下载视频网站替身（StubVideoSite）上的流
 */
public class M3u8DownTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File siteDir;
	private File root;
	private StubVideoSite site;

	@Before
	public void setUp() throws Exception {
		siteDir = tmp.newFolder("site");
		root = tmp.newFolder("root");
		// Port 0 picks a free port, so every URL must come from site.getUrl().
		site = new StubVideoSite(0, siteDir.getPath());
		HttpServerManager.getInstance().init(root.getPath());
	}

	@After
	public void tearDown() throws Exception {
		site.stop();
	}

	@Test
	public void plainPlaylistLandsInRootId() throws Exception {
		serve("a.ts", 1001);
		serve("b.ts", 2000);
		serve("c.ts", 2);
		// Covers a blank line, a title after the comma, an absolute URL (b.ts), a length not
		// divisible by three (1001) and a 2-byte file, which is smaller than the default three
		// threads.
		playlist("index.m3u8", "#EXTINF:10.0,\na.ts\n\n#EXTINF:9.5,second\n" + site.getUrl() + "b.ts\n#EXTINF:1,\nc.ts\n");
		Recorder recorder = start(config("plain", "index.m3u8"));
		finish(recorder);
		assertEquals(100, recorder.progress);
		// The playlist itself lands too, under its name without the ?t=1 query.
		for (String name : new String[] { "index.m3u8", "a.ts", "b.ts", "c.ts" }) {
			assertLanded("plain", name);
		}
	}

	@Test
	public void encryptedPlaylistFetchesKeyAndSegments() throws Exception {
		String key = "0123456789abcdef", iv = "fedcba9876543210";
		serve("video.key", 16);
		serve("s1.ts", 3000);
		serve("s2.ts", 100);
		serve("next.key", 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
		// Exercises a key with an explicit IV, METHOD=NONE and a second key without an IV. The key
		// files are compared as served, not decrypted.
		String text = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"video.key\",IV=0x000102030405060708090a0b0c0d0e0f\n"
				+ "#EXTINF:4.0,\ns1.ts\n#EXT-X-KEY:METHOD=NONE\n#EXT-X-KEY:METHOD=AES-128,URI=\"next.key\"\n#EXTINF:4.0,\ns2.ts\n";
		// The whole playlist is stored encrypted with the v1 key and IV, so the task has to
		// decrypt it before it can read any entry.
		Files.write(new File(siteDir, "enc.m3u8").toPath(), cipher.doFinal(text.getBytes()));
		DownConfig config = config("enc", "enc.m3u8");
		config.setV1(key + iv);
		Recorder recorder = start(config);
		finish(recorder);
		assertEquals(100, recorder.progress);
		for (String name : new String[] { "video.key", "s1.ts", "next.key", "s2.ts" }) {
			assertLanded("enc", name);
		}
	}

	@Test
	public void missingSegmentReports404() throws Exception {
		serve("a.ts", 10);
		playlist("index.m3u8", "#EXTINF:1,\na.ts\n#EXTINF:1,\ngone.ts\n");
		Recorder recorder = start(config("lost", "index.m3u8"));
		finish(recorder);
		// gone.ts was never served, so Jetty answers 404; a.ts, listed before it, has already
		// landed.
		assertEquals(404, recorder.error);
		assertTrue(new File(root, "lost/a.ts").exists());
	}

	@Test
	public void unreachableSiteReportsNonHttpCode() throws Exception {
		// The URL is built while the site still runs, so once the site stops it names a port with
		// nothing listening.
		DownConfig config = config("down", "index.m3u8");
		site.stop();
		Recorder recorder = start(config);
		finish(recorder);
		// Any code under 100 passes, because no HTTP status was received; FileDownloadered's
		// ERROR_IO, for instance, is -1.
		assertTrue(recorder.error < 100);
	}

	@Test
	public void stopPausesAndStartGoesOnFromThatSegment() throws Exception {
		DownConfig config = stopAtSecondSegment("pause", false);
		Recorder again = start(config);
		finish(again);
		// The restarted task fetches the playlist again and resumes at b.ts; a.ts is not reported
		// again.
		assertEquals(Arrays.asList("index.m3u8", "b.ts", "c.ts"), again.files);
	}

	@Test
	public void removeStopsAndStartBeginsAgain() throws Exception {
		DownConfig config = stopAtSecondSegment("drop", true);
		Recorder again = start(config);
		finish(again);
		// After removeDown the task begins anew and fetches a.ts again.
		assertEquals(Arrays.asList("index.m3u8", "a.ts", "b.ts", "c.ts"), again.files);
	}

	@Test
	public void removedListenerHearsNothing() throws Exception {
		serve("a.ts", 10);
		playlist("index.m3u8", "#EXTINF:1,\na.ts\n");
		Recorder removed = new Recorder();
		HttpServerManager.getInstance().addListener("quiet", removed);
		HttpServerManager.getInstance().removeListener("quiet", removed);
		Recorder kept = start(config("quiet", "index.m3u8"));
		finish(kept);
		// The two files are the playlist and a.ts.
		assertEquals(2, kept.files.size());
		assertTrue(removed.files.isEmpty());
	}

	@Test
	public void taskWithoutListenerStillDownloads() throws Exception {
		serve("a.ts", 10);
		playlist("index.m3u8", "#EXTINF:1,\na.ts\n");
		HttpServerManager.getInstance().addListener("mute", new Recorder());
		// With no listener there is no latch to wait on, so the loop below polls up to 100 times,
		// 100 ms apart.
		HttpServerManager.getInstance().removeListener("mute");
		HttpServerManager.getInstance().startDown(config("mute", "index.m3u8"));
		byte[] served = Files.readAllBytes(new File(siteDir, "a.ts").toPath());
		File file = new File(root, "mute/a.ts");
		// Waits for matching content, not just existence, because the file is preallocated to full
		// size before its bytes arrive.
		for (int i = 0; i < 100 && !(file.exists() && Arrays.equals(served, Files.readAllBytes(file.toPath()))); i++) {
			Thread.sleep(100);
		}
		assertLanded("mute", "a.ts");
	}

	/*******************************
	 * 在第二段（b.ts）开始时停止或移除任务，等任务线程结束，此时只有a.ts落地
	 */
	private DownConfig stopAtSecondSegment(String id, boolean remove) throws Exception {
		serve("a.ts", 500);
		serve("b.ts", 600);
		serve("c.ts", 700);
		playlist("index.m3u8", "#EXTINF:1,\na.ts\n#EXTINF:1,\nb.ts\n#EXTINF:1,\nc.ts\n");
		DownConfig config = config(id, "index.m3u8");
		Recorder recorder = new Recorder();
		recorder.stopAt = config;
		recorder.remove = remove;
		HttpServerManager.getInstance().addListener(id, recorder);
		HttpServerManager.getInstance().startDown(config);
		finish(recorder);
		File dir = new File(root, id);
		assertTrue(new File(dir, "a.ts").exists());
		assertFalse(new File(dir, "b.ts").exists() || new File(dir, "c.ts").exists());
		return config;
	}

	private void serve(String name, int size) throws IOException {
		byte[] data = new byte[size];
		// Seeded with the size, so content is repeatable and equal sizes give equal bytes;
		// video.key and next.key are therefore identical.
		new Random(size).nextBytes(data);
		Files.write(new File(siteDir, name).toPath(), data);
	}

	private void playlist(String name, String body) throws IOException {
		Files.write(new File(siteDir, name).toPath(), ("#EXTM3U\n" + body + "#EXT-X-ENDLIST\n").getBytes());
	}

	private void assertLanded(String id, String name) throws IOException {
		assertArrayEquals(name, Files.readAllBytes(new File(siteDir, name).toPath()),
				Files.readAllBytes(new File(new File(root, id), name).toPath()));
	}

	private DownConfig config(String id, String file) {
		DownConfig config = new DownConfig();
		config.setId(id);
		config.setDownUrl(site.getUrl() + file + "?t=1");
		return config;
	}

	/*******************************
	 * 等到100%、出错或停止，再等任务线程结束
	 */
	private void finish(Recorder recorder) throws InterruptedException {
		// Only the done wait can fail the test. The join waits up to 20 s more without failing, so
		// the task's last writes are in place before any assertion.
		assertTrue(recorder.done.await(20, TimeUnit.SECONDS));
		recorder.thread.join(20000);
	}

	private Recorder start(DownConfig config) {
		Recorder recorder = new Recorder();
		// Registered before startDown so that the task's first onStart is recorded.
		HttpServerManager.getInstance().addListener(config.getId(), recorder);
		HttpServerManager.getInstance().startDown(config);
		return recorder;
	}

	/*******************************
	 * 记下所听到的：任务线程、进度、完成的文件、出错码；到100%或出错时done。
	 * 设了stopAt时，在第3次onStart（播放列表、第一段、第二段）停止或移除该任务，也done
	 */
	static class Recorder implements IDownListener {
		/**
		 * Counted down by 100%, an error or the stop; any further countDown does nothing.
		 */
		CountDownLatch done = new CountDownLatch(1);
		/**
		 * Written on the task thread and read on the test thread.
		 */
		List<String> files = new CopyOnWriteArrayList<String>();
		volatile int progress = -1;
		volatile int error = 0;
		/**
		 * The thread of the latest onStart, which finish joins.
		 */
		volatile Thread thread;
		DownConfig stopAt;
		boolean remove;
		int starts = 0;

		public void onStart() {
			thread = Thread.currentThread();
			if (++starts == 3 && stopAt != null) {
				if (remove) {
					HttpServerManager.getInstance().removeDown(stopAt);
				} else {
					HttpServerManager.getInstance().stopDown(stopAt);
				}
				done.countDown();
			}
		}

		public void onProgress(int percent) {
			progress = percent;
			if (percent == 100) {
				done.countDown();
			}
		}

		public void onDownSize(long totalSize) {
		}

		public void onSpeed(long curSpeed) {
		}

		public void onDownloading(long fileSize, int curTs, int totalTs) {
		}

		public void onSuccess(File file) {
			files.add(file.getName());
		}

		public void onDownError(int code, Throwable error) {
			this.error = code;
			done.countDown();
		}
	}
}
