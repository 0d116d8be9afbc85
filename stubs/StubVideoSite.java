// 替身：代替视频网站。在127.0.0.1上以HTTP提供一个文件夹（GET、HEAD、Content-Length、Range(206)、404），由Jetty的ResourceHandler完成。

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;

public class StubVideoSite {

	private Server server;

	/*******************************
	 * 在127.0.0.1:port上提供dir文件夹；port为0时任选空闲端口
	 */
	public StubVideoSite(int port, String dir) throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		ResourceHandler handler = new ResourceHandler();
		handler.setResourceBase(dir);
		handler.setDirectoriesListed(false);
		server.setHandler(handler);
		server.start();
	}

	/** 文件夹根的URL，如 http://127.0.0.1:8080/ */
	public String getUrl() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	public void stop() throws Exception {
		server.stop();
	}

	// 用法：StubVideoSite <端口> <文件夹>
	public static void main(String[] args) throws Exception {
		StubVideoSite site = new StubVideoSite(Integer.parseInt(args[0]), args[1]);
		System.out.println("视频网站替身：" + site.getUrl() + " 提供 " + args[1]);
		site.server.join();
	}
}
