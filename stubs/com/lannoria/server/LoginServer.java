package com.lannoria.server;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.net.NetworkParameters;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

// Stand-in for the game's login server (not in this project, not rebuilt): it checks the form
// that loginAuth posts as that server would, and answers a user made from the auth code, which
// can be spent only once. Run alone: java -cp target/classes com.lannoria.server.LoginServer PORT
public class LoginServer implements HttpHandler {

	private final Set<String> spentCodes = Collections.synchronizedSet(new HashSet<String>());

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/pay/mobile/qihu/login", new LoginServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("login server at http://127.0.0.1:" + server.getAddress().getPort());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"),
					kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String code = form.get("auth_code");
		String expireTime = form.get("expireTime");
		String error = null;
		if (code == null || code.trim().isEmpty()) {
			error = "auth_code missing";
		} else if (expireTime == null || !sign(expireTime).equals(form.get("sign"))) {
			error = "bad sign";
		} else if (Long.parseLong(expireTime) < System.currentTimeMillis() / 1000) {
			error = "expired";
		} else if (!spentCodes.add(code)) {
			error = "auth_code already used";
		}
		String body = error != null ? "{\"error\":\"" + error + "\"}" : String.format(
				"{\"id\":\"%d\",\"accountName\":\"qihoo_%s\",\"access_token\":\"%s\"}",
				code.hashCode() & 0x7fffffff, code, BaseHelper.md5(code + expireTime));
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(error != null ? 403 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	// md5(md5(the sign string of expireTime)), as the adapter signs it
	private static String sign(String expireTime) {
		NetworkParameters params = new NetworkParameters();
		params.add("expireTime", expireTime);
		return BaseHelper.md5(BaseHelper.md5(params.buildSign()));
	}
}
