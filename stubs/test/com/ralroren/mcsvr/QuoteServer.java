// Stand-in for the quote services the Stock* classes call (their host names pointed at 127.0.0.1 by a JVM hosts
// file): answers their paths in the form their parsers read, from a data file of quotes: comma-separated, the
// first line the column names ("code" first, then e.g. prod_name, last_px, price, bid, ask, market_type,
// datetime, content; options: month, side up/down), then one quote a line.
// Run: java stubs/test/com/ralroren/mcsvr/QuoteServer.java <file> [port, default 80]
package com.ralroren.mcsvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuoteServer {
	public static HttpServer start(File data, int port) throws Exception {
		HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		srv.createContext("/", ex -> {
			List<String> lines = Files.readAllLines(data.toPath(), StandardCharsets.UTF_8);
			List<String> cols = Arrays.asList(lines.get(0).split(",", -1));
			ArrayList<String[]> rows = new ArrayList<>();
			for (String l : lines.subList(1, lines.size()))
				if (l.length() > 0)
					rows.add(Arrays.copyOf(l.split(",", -1), cols.size()));
			reply(ex, answer(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), cols, rows));
		});
		srv.start();
		return srv;
	}

	static String answer(String path, Map<String, String> q, List<String> cols, List<String[]> rows) {
		StringBuilder b = new StringBuilder();
		if (path.equals("/apis/integration/real/")) { // Stock: data.snapshot.{code: [the asked fields]}
			List<String> codes = Arrays.asList(q.getOrDefault("prod_code", "").split(","));
			for (String[] r : rows)
				if (codes.contains(r[0]))
					b.append(b.length() == 0 ? "" : ",").append(str(r[0])).append(':')
							.append(array(q.getOrDefault("fields", "").split(","), cols, r));
			return "{\"data\":{\"snapshot\":{" + b + "}}}";
		}
		if (path.equals("/apis/forex/real")) { // StockForex: [{symbol, price, bid, ask}]
			List<String> pairs = Arrays.asList(q.getOrDefault("pairs", "").split(","));
			for (String[] r : rows)
				if (pairs.contains(r[0]))
					b.append(b.length() == 0 ? "" : ",").append(object(cols, r).replace("\"code\":", "\"symbol\":"));
			return "[" + b + "]";
		}
		if (path.equals("/apis/integration/rank/")) { // StockRank: data.fields, data.candle rows by change rate
			ArrayList<String[]> l = new ArrayList<>();
			for (String[] r : rows)
				if (r[0].length() > 0 && value(cols, r, "market_type").equals(q.get("market_type")))
					l.add(r);
			int sign = "desc".equals(q.get("order_by")) ? -1 : 1;
			l.sort((x, y) -> sign * Double.compare(num(value(cols, x, "px_change_rate")), num(value(cols, y, "px_change_rate"))));
			String[] all = cols.toArray(new String[0]);
			for (String[] r : l.subList(0, Math.min(l.size(), (int) num(q.getOrDefault("limit", "10")))))
				b.append(b.length() == 0 ? "" : ",").append(array(all, cols, r));
			return "{\"data\":{\"fields\":" + array(all, cols, all) + ",\"candle\":[" + b + "]}}";
		}
		if (path.endsWith("StockOptionService.getStockName")) { // StockOption: result.data.contractMonth of a cate
			ArrayList<String> months = new ArrayList<>();
			for (String[] r : rows)
				if (value(cols, r, "market_type").equals(q.get("cate")) && !months.contains(value(cols, r, "month")))
					months.add(value(cols, r, "month"));
			return "{\"result\":{\"data\":{\"contractMonth\":" + array(months.toArray(new String[0]), cols, null) + "}}}";
		}
		if (path.startsWith("/list=")) { // StockFund, StockOption: var hq_str_CODE="v0,v1,...";
			List<String> codes = Arrays.asList(path.substring(6).split(","));
			// the fields' places in a fund line and in an option (CON_OP_) line
			String[] fund = { "prod_name", "open_px", "preclose_px", "last_px", "high_px", "low_px", "", "",
					"turnover_volume", "turnover_value" };
			String[] opt = new String[50];
			Arrays.fill(opt, "");
			String[] at = { "2", "last_px", "5", "keep_valume", "6", "px_change_rate", "7", "price_xq", "8", "preclose_px",
					"9", "open_px", "37", "prod_name", "41", "turnover_volume", "42", "turnover_value", "47", "date_count" };
			for (int i = 0; i < at.length; i += 2)
				opt[Integer.parseInt(at[i])] = at[i + 1];
			for (String c : codes)
				if (c.startsWith("OP_")) { // the month's option codes: OP_UP_510050YYMM, OP_DOWN_510300YYMM (300ETF)
					b.append("var hq_str_").append(c).append("=\"");
					for (String[] r : rows) {
						String m = value(cols, r, "month") + "       ";
						String side = "OP_" + value(cols, r, "side").toUpperCase() + (value(cols, r, "market_type").equals("300ETF") ? "_510300" : "_510050");
						if (c.equals(side + m.substring(2, 4) + m.substring(5, 7)))
							b.append(r[0]).append(',');
					}
					b.append("\";\n");
				}
			for (String[] r : rows)
				if (codes.contains(r[0])) {
					b.append("var hq_str_").append(r[0]).append("=\"");
					for (String n : r[0].startsWith("CON_OP_") ? opt : fund)
						b.append(value(cols, r, n)).append(',');
					// the line ends with the quote's time, as the service's do
					String t = value(cols, r, "datetime");
					b.append(t.length() > 0 ? t : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
					b.append("\";\n");
				}
			return b.toString();
		}
		if (path.equals("/kuaixun/newest")) { // StockCjkxKuaixun: [{datetime, content}]
			for (String[] r : rows)
				if (value(cols, r, "content").length() > 0)
					b.append(b.length() == 0 ? "" : ",").append(object(cols, r));
			return "[" + b + "]";
		}
		return null;
	}

	static String value(List<String> cols, String[] r, String name) {
		int i = name.equals("prod_code") && !cols.contains(name) ? 0 : cols.indexOf(name);
		return i < 0 || r[i] == null ? "" : r[i];
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String array(String[] names, List<String> cols, String[] r) {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < names.length; i++)
			b.append(i == 0 ? "" : ",").append(str(r == names || r == null ? names[i] : value(cols, r, names[i])));
		return b.append(']').toString();
	}

	static String object(List<String> cols, String[] r) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < cols.size(); i++)
			b.append(i == 0 ? "" : ",").append(str(cols.get(i))).append(':').append(str(r[i] == null ? "" : r[i]));
		return b.append('}').toString();
	}

	static Map<String, String> query(String q) throws java.io.UnsupportedEncodingException {
		HashMap<String, String> m = new HashMap<>();
		for (String kv : q == null ? new String[0] : q.split("&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static void reply(HttpExchange ex, String s) throws java.io.IOException {
		byte[] b = s == null ? null : s.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
		if (b != null)
			ex.getResponseBody().write(b);
		ex.close();
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
	}
}
