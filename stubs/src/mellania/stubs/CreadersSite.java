/*
 * Stand-in for the creaders.net sites, which cannot be reached from here: one small server that
 * keeps its own store (news with comments, BBS threads with nested replies, blogs with diaries and
 * comments, images, accounts) and renders from it every page and answer the app reads
 * (../shared/creaders-site.md). What the app sends (logins, comments, replies, uploads) changes
 * the store. news.creaders.net and www.creaders.net are served over https on 443,
 * bbs.creaders.net and blog.creaders.net over http on 80, on this machine; stubs/hosts points the
 * names here. Usage: CreadersSite <dir holding stub.p12 from stubs/cert.sh>
 */
package mellania.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CreadersSite implements HttpHandler {
	static final String NEWS_NOT_LOGGEDIN = "登录后才能发表评论";
	static final String BBS_NOCONTENT = "(无内容)";
	static final long HOUR = 3600000L, DAY = 24 * HOUR;

	static class Comment {
		String user, text;
		long time;
		Comment(String user, long time, String text) { this.user = user; this.time = time; this.text = text; }
	}

	static class News {
		int nid;
		String cat, title, source, body;
		long time;
		List<Comment> comments = new ArrayList<>();
	}

	/** A BBS post: the thread itself (parent null) or a reply in its tree. */
	static class Post {
		int id, trd;
		String board, title, user, body;
		long time;
		Post parent;
		List<Post> children = new ArrayList<>();
	}

	static class Diary {
		int did;
		Blogger blogger;
		String title, body;
		long time;
		List<Comment> comments = new ArrayList<>();
	}

	static class Blogger {
		int id;
		String nick;
		List<Diary> diaries = new ArrayList<>();
	}

	final Map<String, String> _accounts = new HashMap<>();
	final Map<String, String> _sessions = new HashMap<>();
	final List<News> _news = new ArrayList<>();
	final Map<Integer, Post> _posts = new LinkedHashMap<>();
	final List<Post> _sticky = new ArrayList<>();
	final Map<Integer, Blogger> _bloggers = new LinkedHashMap<>();
	final Map<String, byte[]> _images = new HashMap<>();
	int _nextId = 100;

	public static void main(String[] args) throws Exception {
		CreadersSite site = new CreadersSite();
		site.fill(System.currentTimeMillis());
		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pass = "stubpass".toCharArray();
		try (FileInputStream in = new FileInputStream(args[0] + "/stub.p12")) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", site);
			s.setExecutor(Executors.newFixedThreadPool(8));
			s.start();
		}
		System.out.println("creaders.net stand-in listening on 80 and 443");
	}

	// ---------------------------------------------------------------- the store

	/** Times are the sites' wall clock in UTC-8, dated back from now. */
	static String time(long millis, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("GMT-8"));
		return f.format(new Date(millis));
	}

	long _now;

	News news(String cat, String title, String source, long age, String body) {
		News n = new News();
		n.nid = _nextId++;
		n.cat = cat; n.title = title; n.source = source; n.time = _now - age; n.body = body;
		_news.add(n);
		return n;
	}

	Post post(String board, Post parent, String title, String user, long age, String body) {
		Post p = new Post();
		p.id = _nextId++;
		p.board = board; p.parent = parent; p.title = title; p.user = user; p.time = _now - age; p.body = body;
		p.trd = parent == null ? p.id : parent.trd;
		if (parent != null) parent.children.add(p);
		_posts.put(p.id, p);
		return p;
	}

	Diary diary(Blogger b, String title, long age, String body) {
		Diary d = new Diary();
		d.did = _nextId++;
		d.blogger = b; d.title = title; d.time = _now - age; d.body = body;
		b.diaries.add(d);
		return d;
	}

	Blogger blogger(int id, String nick) {
		Blogger b = new Blogger();
		b.id = id; b.nick = nick;
		_bloggers.put(id, b);
		return b;
	}

	static byte[] image(int w, int h, Color color, String format) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	void fill(long now) throws IOException {
		_now = now;
		_accounts.put("reader", "secret123");
		_accounts.put("老读者", "laoduzhe");
		_images.put("n1.jpg", image(320, 200, new Color(200, 40, 40), "jpg"));
		_images.put("n2.png", image(240, 240, new Color(40, 120, 200), "png"));
		_images.put("b1.png", image(200, 300, new Color(40, 160, 60), "png"));
		_images.put("b2.gif", image(120, 120, new Color(90, 60, 180), "gif"));
		_images.put("g1.jpg", image(300, 1200, new Color(230, 140, 20), "jpg"));

		String img = "https://news.creaders.net/img/";
		News n = news("/breaking/", "美联储宣布维持利率不变", "路透社", 2 * HOUR,
			"<p>美联储周三宣布维持基准利率不变。</p><p><img src=\"" + img + "n1.jpg\"></p><p>市场反应平稳，详见<a href=\"https://www.example.org/fed\">声明全文</a>。</p>");
		n.comments.add(new Comment("老读者", _now - HOUR, "意料之中<br>继续观望"));
		n.comments.add(new Comment("路人甲", _now - HOUR / 2, "利率还会再降吗？"));
		news("/breaking/", "北方迎来今冬首场大雪", "新华社", 5 * HOUR, "<p>多地发布暴雪预警，交通受到影响。</p>");
		news("/breaking/", "一周前的旧闻", "中新社", 6 * DAY, "<p>这条新闻已经过期。</p>");
		news("/world/", "欧洲多国举行气候峰会", "法新社", 3 * HOUR,
			"<p>峰会讨论了减排目标。</p><img src=\"" + img + "n2.png\"><p>各国代表发言。</p>");
		news("/world/", "中东局势最新进展", "美联社", 7 * HOUR, "<p>各方呼吁克制。</p>");

		Post t = post("politics", null, "谈谈今年的经济形势", "老读者", 3 * HOUR,
			"<p>今年经济形势复杂，大家怎么看？</p><p><img src=\"/img/b1.png\"></p>");
		Post r1 = post("politics", t, "我觉得还行", "路人甲", 2 * HOUR, "<p>就业数据不错。</p>");
		post("politics", r1, "同意楼上", "张三", HOUR, "<p>消费也在回升。<img src=\"/img/b2.gif\"></p>");
		post("politics", t, "顶一下", "李四", HOUR, "");
		post("politics", null, "周末聊聊旅游", "张三", 5 * HOUR, "<p>推荐几个好地方。</p>");
		post("politics", null, "十天前的老帖", "李四", 10 * DAY, "<p>旧帖。</p>");
		_sticky.add(post("politics", null, "版规：请文明发言", "版主", 30 * DAY, "<p>请遵守版规。</p>"));

		Blogger b1 = blogger(11, "东方观察");
		Diary d = diary(b1, "冬日随想", 4 * HOUR,
			"<p>窗外下起了雪。</p><p><img src=\"http://blog.creaders.net/img/g1.jpg\"></p><p>想起了故乡。</p>");
		d.comments.add(new Comment("老读者", _now - 2 * HOUR, "<p>写得真好</p>"));
		diary(b1, "读书笔记", 30 * HOUR, "<p>最近读了一本好书。</p>");
		Blogger b2 = blogger(22, "博论天下");
		diary(b2, "评今年的国际局势", 6 * HOUR, "<p>国际局势风云变幻。</p>");
		blogger(33, "山间清泉");
		diary(_bloggers.get(33), "山中小记", 8 * HOUR, "<p>山里的空气很好。</p>");
	}

	// ---------------------------------------------------------------- HTTP plumbing

	static Map<String, String> parse(String query, String charset) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (query == null || query.isEmpty()) return map;
		for (String kv : query.split("&")) {
			int i = kv.indexOf('=');
			if (i < 0) map.put(URLDecoder.decode(kv, charset), "");
			else map.put(URLDecoder.decode(kv.substring(0, i), charset), URLDecoder.decode(kv.substring(i + 1), charset));
		}
		return map;
	}

	String cookie(HttpExchange ex, String name) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String c : h.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) return kv[1];
			}
		}
		return null;
	}

	synchronized String user(HttpExchange ex, String cookieName) {
		String sid = cookie(ex, cookieName);
		return sid == null ? null : _sessions.get(cookieName + sid);
	}

	synchronized String login(HttpExchange ex, String cookieName, String domain, String name, String password) {
		if (name == null || password == null || !password.equals(_accounts.get(name))) return null;
		String sid = UUID.randomUUID().toString();
		_sessions.put(cookieName + sid, name);
		ex.getResponseHeaders().add("Set-Cookie", cookieName + "=" + sid + "; Path=/" + (domain == null ? "" : "; Domain=" + domain));
		return name;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static void page(HttpExchange ex, String html) throws IOException {
		send(ex, 200, "text/html; charset=GBK", ("<html><head><meta charset=\"GBK\"></head><body>" + html + "</body></html>").getBytes("GBK"));
	}

	static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '/') sb.append("\\/");
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	@Override
	public void handle(HttpExchange ex) {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":.*", "");
			String path = ex.getRequestURI().getRawPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/img/") && _images.containsKey(path.substring(5))) {
				String name = path.substring(5);
				send(ex, 200, "image/" + name.substring(name.indexOf('.') + 1).replace("jpg", "jpeg"), _images.get(name));
			} else if (host.equals("news.creaders.net")) {
				news(ex, path);
			} else if (host.equals("www.creaders.net") && path.equals("/comment.php")) {
				newsComment(ex, parse(ex.getRequestURI().getRawQuery(), "UTF-8"));
			} else if (host.equals("bbs.creaders.net")) {
				bbs(ex, path, body);
			} else if (host.equals("blog.creaders.net")) {
				blog(ex, path);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes());
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- news

	void news(HttpExchange ex, String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (path.equals("/breaking/")) {
			// the old list style
			sb.append("<div id=\"content\"><div id=\"central\"><div id=\"newsList\"><table><tbody>");
			for (News n : _news) {
				if (!n.cat.equals(path)) continue;
				sb.append("<tr><td><a class=\"newslist_II\" href=\"/breaking/").append(n.nid).append(".html\">").append(n.title)
					.append("</a></td><td>").append(time(n.time, "yyyy-MM-dd HH:mm")).append("</td></tr>");
			}
			sb.append("<tr><td><a class=\"newslist_I\" href=\"https://video.creaders.net/v/").append(_now % 1000)
				.append(".html\">视频：今日要闻</a></td><td>").append(time(_now, "yyyy-MM-dd HH:mm")).append("</td></tr>");
			sb.append("</tbody></table></div></div></div>");
			page(ex, sb.toString());
			return;
		}
		if (path.equals("/world/")) {
			// the new list style
			sb.append("<div class=\"main\"><div class=\"main-left\"><ul class=\"newslist\">");
			for (News n : _news) {
				if (!n.cat.equals(path)) continue;
				sb.append("<li><a href=\"/world/\">国际</a> <a href=\"/world/").append(n.nid).append(".html\">").append(n.title)
					.append("</a> <time>").append(time(n.time, "yyyy-MM-dd HH:mm")).append("</time></li>");
			}
			sb.append("<li><a href=\"/world/\">视频</a> <a href=\"https://video.creaders.net/v/1.html\">视频新闻</a> <time>")
				.append(time(_now, "yyyy-MM-dd HH:mm")).append("</time></li>");
			sb.append("</ul></div></div>");
			page(ex, sb.toString());
			return;
		}
		for (News n : _news) {
			if (path.equals(n.cat + n.nid + ".html")) {
				sb.append("<script>var nid='").append(n.nid).append("';</script>");
				sb.append("<div class=\"mian\"><div id=\"zuo\" class=\"zuo\"><table><tbody>");
				sb.append("<tr><td><h1>").append(n.title).append("</h1></td></tr>");
				sb.append("<tr><td><span class=\"STYLE4\">万维读者网 | ").append(time(n.time, "yyyy-MM-dd HH:mm:ss"))
					.append(", ").append(n.source).append(" | 阅读</span></td></tr>");
				sb.append("<tr><td><div id=\"cont\"><div id=\"newsContent\">").append(n.body).append("</div></div></td></tr>");
				sb.append("</tbody></table></div></div>");
				if (user(ex, "news_sid") == null) sb.append("<div class=\"comment\">").append(NEWS_NOT_LOGGEDIN).append("</div>");
				page(ex, sb.toString());
				return;
			}
		}
		send(ex, 404, "text/plain", "not found".getBytes());
	}

	static String newsCommentJson(Comment c) {
		return "{\"user_nickname\":" + json(c.user) + ",\"post_date\":{\"date_time\":" + json(time(c.time, "yyyy-MM-dd HH:mm:ss"))
			+ "},\"comments_info\":" + json(c.text) + "}";
	}

	void newsComment(HttpExchange ex, Map<String, String> q) throws IOException {
		String cb = q.getOrDefault("jsoncallback", "callback");
		String act = q.getOrDefault("act", "");
		String answer = "{\"status\":0,\"msg\":\"unknown\"}";
		if (act.equals("1")) {
			String name = login(ex, "news_sid", ".creaders.net", q.get("uname"), q.get("pwd"));
			answer = name == null ? "{\"status\":0,\"msg\":\"wrong password\"}" : "{\"status\":1,\"user\":" + json(name) + "}";
		} else {
			News news = null;
			for (News n : _news) if (String.valueOf(n.nid).equals(q.get("nid"))) news = n;
			if (news != null && act.equals("2")) {
				StringBuilder sb = new StringBuilder();
				synchronized (this) {
					for (Comment c : news.comments) sb.append(sb.length() > 0 ? "," : "").append(newsCommentJson(c));
				}
				answer = "{\"list\":" + (sb.length() == 0 ? "\"\"" : "[" + sb + "]") + "}";
			} else if (news != null && act.equals("5")) {
				String user = user(ex, "news_sid");
				if (user == null) {
					answer = "{\"status\":0,\"msg\":\"not logged in\"}";
				} else {
					Comment c = new Comment(user, System.currentTimeMillis(), q.getOrDefault("text", "").replace("\n", "<br>"));
					synchronized (this) {
						news.comments.add(c);
					}
					answer = newsCommentJson(c);
				}
			}
		}
		send(ex, 200, "text/javascript; charset=GBK", (cb + "(" + answer + ")").getBytes("GBK"));
	}

	// ---------------------------------------------------------------- BBS

	static String url(Post p) {
		return "http://bbs.creaders.net/" + p.board + "/bbsviewer.php?trd_id=" + p.trd + (p.parent == null ? "" : "&post_id=" + p.id);
	}

	void bbs(HttpExchange ex, String path, byte[] body) throws IOException {
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery(), "UTF-8");
		if (path.equals("/ueditor/php/controller.php")) {
			upload(ex, body);
			return;
		}
		String[] parts = path.split("/");
		if (parts.length < 2) {
			send(ex, 404, "text/plain", "not found".getBytes());
			return;
		}
		String board = parts[1];
		if (path.equals("/" + board + "/")) {
			boardPage(ex, board);
		} else if (path.endsWith("/ajax.forum.php")) {
			String user = q.containsKey("act") && q.get("act").equals("login")
				? login(ex, "bbs_sid", null, q.get("user_name"), q.get("user_password")) : user(ex, "bbs_sid");
			page(ex, user == null ? "游客，请登录" : "当前用户:" + user + " [退出]");
		} else if (path.endsWith("/bbsviewer.php")) {
			Post p = _posts.get(Integer.valueOf(q.getOrDefault("post_id", q.getOrDefault("trd_id", "0"))));
			if (p == null || !p.board.equals(board)) {
				send(ex, 404, "text/plain", "not found".getBytes());
				return;
			}
			if (ex.getRequestMethod().equals("POST")) {
				Map<String, String> form = parse(new String(body, StandardCharsets.ISO_8859_1), "GBK");
				String name = form.get("user_name2");
				if (name == null || !String.valueOf(form.get("user_password2")).equals(_accounts.get(name))) {
					page(ex, "密码错误");
					return;
				}
				synchronized (this) {
					post(board, p, form.getOrDefault("btrd_subject", ""), name, 0, form.getOrDefault("btrd_content", ""))
						.time = System.currentTimeMillis();
				}
				p = _posts.get(p.trd);
			}
			postPage(ex, p);
		} else {
			send(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	void boardPage(HttpExchange ex, String board) throws IOException {
		StringBuilder sb = new StringBuilder("<table class=\"box\"><tbody><tr><td></td><td><table></table><table><tbody><tr><td></td></tr><tr><td class=\"b2\"><table><tbody>");
		for (Post s : _sticky) {
			if (s.board.equals(board))
				sb.append("<tr><td><a href=\"").append(url(s)).append("\">").append(s.title).append("</a></td></tr>");
		}
		sb.append("</tbody></table></td></tr></tbody></table></td></tr></tbody></table>");
		sb.append("<table id=\"thread_content\"><tbody>");
		List<Post> threads = new ArrayList<>(_posts.values());
		for (int i = threads.size() - 1; i >= 0; i--) {
			Post t = threads.get(i);
			if (t.parent != null || !t.board.equals(board) || _sticky.contains(t)) continue;
			sb.append("<tr><td><table class=\"thread_bgcolor\"><tbody><tr><td></td></tr><tr><td>*</td><td><a href=\"")
				.append(url(t)).append("\">").append(t.title).append("</a> <a href=\"/user.php?name=").append(t.user).append("\">")
				.append(t.user).append("</a></td><td>").append(time(t.time, "yyyy-MM-dd")).append("</td><td>")
				.append(t.body.getBytes("GBK").length).append("</td></tr></tbody></table></td></tr>");
		}
		sb.append("</tbody></table>");
		page(ex, sb.toString());
	}

	void tree(StringBuilder sb, Post p, int depth) {
		for (Post c : p.children) {
			sb.append("<tr><td><div class=\"ccc\">");
			for (int i = 0; i < depth; i++) sb.append("\u3000\u3000");
			sb.append("<a href=\"").append(url(c)).append("\">").append(c.title).append("</a> - ").append(c.user).append(" ")
				.append(time(c.time, "MM/dd/yy")).append(c.body.isEmpty() ? " " + BBS_NOCONTENT : " (" + c.body.length() + " bytes)")
				.append("</div></td></tr>");
			tree(sb, c, depth + 1);
		}
	}

	synchronized void postPage(HttpExchange ex, Post p) throws IOException {
		StringBuilder sb = new StringBuilder("<div class=\"main\"><div class=\"zuo\"><table><tbody>");
		sb.append("<tr><td><a href=\"").append(url(p)).append("\"><span class=\"STYLE3\">").append(p.title).append("</span></a></td></tr>");
		sb.append("<tr><td>作者：<a href=\"/user.php?name=").append(p.user).append("\">").append(p.user).append("</a> 于 ")
			.append(time(p.time, "yyyy-MM-dd HH:mm:ss")).append(" 发表</td></tr>");
		sb.append("<tr><td></td></tr>");
		sb.append("<tr><td><div id=\"cont\">").append(p.body.isEmpty() ? BBS_NOCONTENT : p.body).append("</div></td></tr>");
		sb.append("</tbody></table></div></div>");
		Post root = _posts.get(p.trd);
		sb.append("<table class=\"details_other\"><tbody>");
		tree(sb, root, 1);
		sb.append("</tbody></table>");
		page(ex, sb.toString());
	}

	/** One multipart field "upfile": the image is stored and served under /img/. */
	void upload(HttpExchange ex, byte[] body) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String latin = new String(body, StandardCharsets.ISO_8859_1);
		int part = latin.indexOf("name=\"upfile\"");
		int start = latin.indexOf("\r\n\r\n", part) + 4;
		int end = latin.indexOf("\r\n" + boundary, start);
		if (part < 0 || end < 0) {
			send(ex, 200, "application/json", "{\"state\":\"no file\"}".getBytes());
			return;
		}
		byte[] data = java.util.Arrays.copyOfRange(body, start, end);
		String name;
		synchronized (this) {
			name = "up" + (_nextId++) + (data.length > 3 && data[1] == 'P' ? ".png" : data.length > 3 && data[0] == 'G' ? ".gif" : ".jpg");
			_images.put(name, data);
		}
		send(ex, 200, "application/json", ("{\"state\":\"SUCCESS\",\"url\":\"http://bbs.creaders.net/img/" + name + "\"}").getBytes("US-ASCII"));
	}

	// ---------------------------------------------------------------- blog

	static String url(Diary d) {
		return "http://blog.creaders.net/u/" + d.blogger.id + "/" + time(d.time, "yyyyMM") + "/" + d.did + ".html";
	}

	synchronized void blog(HttpExchange ex, String path) throws IOException {
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery(), "UTF-8");
		StringBuilder sb = new StringBuilder();
		// a blogger's pages are under /u/N/; /bolun/ is the column blog of blogger 22
		Blogger b = null;
		String prefix = null;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(/u/(\\d+)/|/bolun/).*$").matcher(path);
		if (m.matches()) {
			prefix = m.group(1);
			b = _bloggers.get(m.group(2) == null ? 22 : Integer.valueOf(m.group(2)));
		}
		String rest = prefix == null ? path : path.substring(prefix.length());
		if (path.equals("/")) {
			// the focus list: the newest diaries of every blogger
			sb.append("<div id=\"body_\"><div id=\"central1\"><table><tbody><tr><td>博客焦点</td></tr><tr><td><table><tbody>");
			sb.append("<tr><td></td><td>标题</td><td>作者</td><td>时间</td></tr>");
			for (Blogger x : _bloggers.values()) {
				for (Diary d : x.diaries)
					sb.append("<tr><td>*</td><td><a href=\"").append(url(d)).append("\">").append(d.title).append("</a></td><td><a href=\"/u/")
						.append(x.id).append("/\">").append(x.nick).append("</a></td><td>").append(time(d.time, "yyyy-MM-dd HH:mm")).append("</td></tr>");
			}
			sb.append("</tbody></table></td></tr></tbody></table></div></div>");
			page(ex, sb.toString());
		} else if (path.equals("/blog_list.php")) {
			sb.append("<div id=\"body_\"><div id=\"central1\"><div><table class=\"margin10\"><tbody>");
			for (Blogger x : _bloggers.values())
				sb.append("<tr><td><a href=\"http://blog.creaders.net/u/").append(x.id).append("/\">").append(x.nick).append("</a></td></tr>");
			sb.append("</tbody></table></div></div></div>");
			page(ex, sb.toString());
		} else if (path.equals("/comment.php")) {
			blogComment(ex, q);
		} else if (b != null && rest.isEmpty()) {
			page(ex, "<script>var timestamp='" + (_now / 1000) + "';</script><h1>" + b.nick + "</h1>");
		} else if (b != null && rest.equals("blog_menu.json")) {
			sb.append("{\"usercard\":{\"items\":{\"nickname\":").append(json(b.nick)).append("}},\"diary_class\":{\"items\":[{\"title\":\"默认分类\",\"items\":[");
			for (int i = 0; i < b.diaries.size(); i++)
				sb.append(i > 0 ? "," : "").append("{\"title\":").append(json(b.diaries.get(i).title)).append(",\"link\":").append(json(url(b.diaries.get(i)))).append("}");
			sb.append("]}]}}");
			send(ex, 200, "application/json; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
		} else if (b != null && rest.endsWith(".html")) {
			Diary diary = null;
			for (Diary d : b.diaries) if (path.endsWith("/" + d.did + ".html")) diary = d;
			if (diary == null) {
				send(ex, 404, "text/plain", "not found".getBytes());
				return;
			}
			sb.append("<table><tbody><tr><td class=\"diary_title\">").append(diary.title).append("</td></tr>");
			sb.append("<tr><td class=\"diary_release_date\">").append(time(diary.time, "yyyy-MM-dd HH:mm:ss")).append("</td></tr>");
			sb.append("<tr><td class=\"diary_content\">").append(diary.body).append("</td></tr></tbody></table>");
			sb.append("<table id=\"restore_").append(diary.did).append("_table\"><tbody>");
			for (Comment c : diary.comments) {
				sb.append("<tr><td><table><tbody><tr><td><table><tbody><tr><td>*</td><td>评论人").append(c.user)
					.append("</td><td></td><td>发表时间：").append(time(c.time, "yyyy-MM-dd HH:mm:ss"))
					.append("</td></tr></tbody></table><table><tbody><tr><td class=\"restore_content\">").append(c.text)
					.append("</td></tr></tbody></table></td></tr></tbody></table></td></tr>");
			}
			sb.append("</tbody></table>");
			page(ex, sb.toString());
		} else {
			send(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	void blogComment(HttpExchange ex, Map<String, String> q) throws IOException {
		String cb = q.getOrDefault("jsoncallback", "callback");
		String act = q.getOrDefault("act", "");
		String answer = "{\"status\":0,\"msg\":\"unknown\"}";
		if (act.equals("3")) {
			String name = login(ex, "blog_sid", null, q.get("uname"), q.get("pwd"));
			answer = name == null ? "{\"status\":0,\"msg\":\"wrong password\"}" : "{\"status\":1,\"user\":" + json(name) + "}";
		} else if (act.equals("1")) {
			String user = user(ex, "blog_sid");
			Diary diary = null;
			for (Blogger b : _bloggers.values())
				for (Diary d : b.diaries) if (String.valueOf(d.did).equals(q.get("did"))) diary = d;
			if (user == null || diary == null) {
				answer = "{\"status\":0,\"msg\":\"not logged in\"}";
			} else {
				Comment c = new Comment(user, System.currentTimeMillis(), q.getOrDefault("text", ""));
				diary.comments.add(c);
				answer = "{\"bldr_autor_name\":" + json(c.user) + ",\"bldr_release_date\":" + json(time(c.time, "yyyy-MM-dd HH:mm:ss"))
					+ ",\"bldr_content\":" + json(c.text) + "}";
			}
		}
		send(ex, 200, "text/javascript; charset=GBK", (cb + "(" + answer + ")").getBytes("GBK"));
	}
}
