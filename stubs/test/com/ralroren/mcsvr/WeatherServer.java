// Stand-in for the weather service the player asks (config.xml weatherUrl): answers GET ...?city=NAME with the
// file NAME.txt of the folder it is given (the reply format: "key=value" lines, see McSvrActivity.fetchWeather),
// 404 for a city with no file. Run: java stubs/test/com/ralroren/mcsvr/WeatherServer.java <folder> <port>
package com.ralroren.mcsvr;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class WeatherServer {
	public static HttpServer start(File folder, int port) throws Exception {
		HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		srv.createContext("/", ex -> {
			String city = "";
			String q = ex.getRequestURI().getRawQuery();
			for (String kv : q == null ? new String[0] : q.split("&"))
				if (kv.startsWith("city="))
					city = URLDecoder.decode(kv.substring(5), "UTF-8");
			File f = new File(folder, city + ".txt");
			byte[] b = city.length() > 0 && !city.contains("/") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null)
				ex.getResponseBody().write(b);
			ex.close();
		});
		srv.start();
		return srv;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}
}
