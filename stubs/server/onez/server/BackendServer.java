// Stands in for the app's backend (onez.php on Onez.homepage): a small in-memory server on 127.0.0.1
// that answers the app's actions from what earlier requests stored. Test-only.
package onez.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
	static final int PAGE = 20;
	static final String DIR = "stubs/server/onez/server/";

	static class User { int uid; String mobile = "", pwd = "", nickname = "", avatar = "", sign = "", openid = ""; long seen; }
	static class Pos { int uid; double lat, lng; long time; }
	static class Msg { int id, from, to; String kind, text = "", url = ""; int sec; long time; Set<Integer> hidden = new HashSet<>(); }
	static class Req { int id, from, to; String readme, method; long time; int state; boolean hidden; }
	static class Sys { int id, to; String text; long time; }

	private HttpServer http;
	private ExecutorService pool;
	private int next = 1;
	private final List<User> users = new ArrayList<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Set<String> friends = new HashSet<>();
	private final List<Req> requests = new ArrayList<>();
	private final List<Msg> messages = new ArrayList<>();
	private final List<Sys> sysmsgs = new ArrayList<>();
	private final List<Pos> track = new ArrayList<>();
	private final Map<Integer, Map<String, String>> settings = new HashMap<>();
	private final List<String[]> complaints = new ArrayList<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final Map<Integer, List<String>> photos = new HashMap<>();
	private final Map<String, Long> visits = new LinkedHashMap<>();
	private final Map<String, List<Integer>> searches = new HashMap<>();
	/** udid -> the search result list the device showed last, while no other list came after it. */
	private final Map<String, String> lastSearch = new HashMap<>();
	private final Set<String> codes = new HashSet<>();
	/** The query of each onez.php request, for tests to read what went in the address. */
	public final List<String> queries = Collections.synchronizedList(new ArrayList<>());

	public static BackendServer start() {
		try {
			BackendServer s = new BackendServer();
			// The port is 0, so the system picks a free one at each start and the address changes
			// from run to run; tests must take it from url() after start() rather than from a
			// fixed host.
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.pool = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
			s.http.setExecutor(s.pool);
			s.http.createContext("/", s::serve);
			s.http.start();
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	public void stop() { http.stop(0); pool.shutdownNow(); }

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		byte[] body;
		int code = 200;
		try {
			if (path.equals("/onez.php")) {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				byte[] in = ex.getRequestBody().readAllBytes();
				String file = null, ctype = ex.getRequestHeaders().getFirst("Content-Type");
				queries.add(ex.getRequestURI().getRawQuery());
				if (in.length > 0) file = store(in, ctype);
				if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) query(new String(in, StandardCharsets.UTF_8)).forEach(q::putIfAbsent);
				JSONObject r;
				synchronized (this) { r = action(q, file); }
				body = ascii(r.toString()).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/mobile/m.php") && query(ex.getRequestURI().getRawQuery()).getOrDefault("action", "").equals("login.2018")) {
				body = read("login.html").getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else if (path.startsWith("/upload/") && (body = upload(path.substring(8))) != null) {
				type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
			} else if (path.matches("/video/\\d+\\.png")) {
				body = Files.readAllBytes(new File(DIR + "thumb" + path.substring(7)).toPath());
				type = "image/png";
			} else if (path.equals("/dingwei.apk") || path.startsWith("/video/")) {
				// The APK and every /video/ file that is not a numbered thumbnail are the same
				// eleven placeholder bytes, not an installable package or a playable MP4, so only
				// the request itself and the Content-Type can be checked.
				body = "placeholder".getBytes(StandardCharsets.UTF_8);
				type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "video/mp4";
			} else {
				code = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			body = "{\"error\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
		ex.close();
	}

	/** Non-ASCII as \\uXXXX, as PHP's json_encode writes it, so any charset the reader uses decodes it. */
	static String ascii(String json) {
		StringBuilder b = new StringBuilder();
		for (char c : json.toCharArray()) b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return b.toString();
	}

	private synchronized byte[] upload(String name) { return uploads.get(name); }

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			String k = dec(i < 0 ? p : p.substring(0, i)), v = i < 0 ? "" : dec(p.substring(i + 1));
			m.putIfAbsent(k, v);
		}
		return m;
	}

	static String dec(String s) {
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	/** Keeps the file part of a multipart body; returns its name under /upload/. */
	private synchronized String store(byte[] in, String ctype) {
		if (ctype == null || ctype.indexOf("boundary=") < 0) return null;
		String b = ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", "");
		byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		for (int at = find(in, delim, 0); at >= 0; ) {
			int end = find(in, delim, at + delim.length);
			if (end < 0) break;
			int hdr = find(in, "\r\n\r\n".getBytes(), at);
			if (hdr > 0 && hdr < end) {
				String head = new String(in, at, hdr - at, StandardCharsets.UTF_8);
				if (head.contains("filename=")) {
					String fn = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
					String ext = fn.lastIndexOf('.') >= 0 ? fn.substring(fn.lastIndexOf('.')).toLowerCase() : "";
					String name = (next++) + ext;
					uploads.put(name, Arrays.copyOfRange(in, hdr + 4, end - 2));
					return name;
				}
			}
			at = end;
		}
		return null;
	}

	static int find(byte[] a, byte[] n, int from) {
		outer:
		for (int i = from; i <= a.length - n.length; i++) {
			for (int j = 0; j < n.length; j++) if (a[i + j] != n[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- actions

	private JSONObject action(Map<String, String> q, String file) throws Exception {
		String a = q.getOrDefault("action", ""), t = q.getOrDefault("type", "");
		Integer sid = sessions.get(q.getOrDefault("udid", ""));
		User me = sid == null ? null : user(sid);
		if (me != null) me.seen = now();
		switch (a) {
			case "welcome": return welcome(me);
			case "submit-register1": {
				String m = q.getOrDefault("mobile", "");
				if (!m.matches("\\d{11}")) return err("请输入11位手机号码");
				if (byMobile(m) != null) return err("该手机号已注册，请直接登录");
				return ok("验证通过");
			}
			case "submit-register3": {
				String m = q.getOrDefault("mobile", ""), nick = q.getOrDefault("usr", "").trim(), pwd = q.getOrDefault("pwd", "");
				if (!m.matches("\\d{11}")) return err("请输入11位手机号码");
				if (byMobile(m) != null) return err("该手机号已注册，请直接登录");
				if (nick.isEmpty() || pwd.isEmpty()) return err("昵称和密码不能为空");
				User u = newUser(nick);
				u.mobile = m;
				u.pwd = pwd;
				return login(q, u, "注册成功");
			}
			case "submit-login": {
				User u = byMobile(q.getOrDefault("usr", ""));
				if (u == null || !u.pwd.equals(q.getOrDefault("pwd", ""))) return err("账号或密码错误");
				return login(q, u, "登录成功");
			}
			case "qqlogin": case "sinalogin": {
				String oid = q.getOrDefault("openid", "");
				if (!t.equals("verify") || oid.isEmpty()) return err("授权失败");
				oid = a + ":" + oid;
				User u = null;
				for (User x : users) if (x.openid.equals(oid)) u = x;
				if (u == null) {
					u = newUser(q.getOrDefault("nickname", "新用户"));
					u.openid = oid;
					u.avatar = q.getOrDefault("avatar", "");
				}
				return login(q, u, "登录成功");
			}
			case "quickreg": {
				if (!codes.remove(q.getOrDefault("lastcode", ""))) return err("注册码无效");
				User u = newUser("");
				u.nickname = "用户" + u.uid;
				sessions.put(q.getOrDefault("udid", ""), u.uid);
				JSONArray rec = new JSONArray().put(userinfoRow(u, "")).put(row("pictext", "进入首页", "你的ID是" + u.uid, "icon").put("event", "MainActivity"));
				return new JSONObject().put("title", "快速注册").put("record", rec);
			}
		}
		if (me == null) return err("请先登录");
		switch (a) {
			case "gps": {
				Pos p = new Pos();
				p.uid = me.uid;
				p.lat = dbl(q.get("lat"));
				p.lng = dbl(q.get("lng"));
				p.time = now();
				track.add(p);
				return ok("1");
			}
			case "setting":
				settings.computeIfAbsent(me.uid, k -> new HashMap<>()).put(q.getOrDefault("key", ""), q.getOrDefault("value", ""));
				return ok("设置已保存");
			case "submit-tousu":
				if (q.getOrDefault("content", "").trim().isEmpty()) return err("内容不能为空");
				complaints.add(new String[]{"" + me.uid, q.get("content"), "" + now()});
				return ok("提交成功，感谢您的反馈");
			case "home": return home(me);
			case "submit-findfriend": {
				String k = q.getOrDefault("usr", "").trim();
				List<Integer> found = new ArrayList<>();
				for (User u : users)
					if (u != me && (("" + u.uid).equals(k) || u.mobile.equals(k) || (!k.isEmpty() && u.nickname.contains(k)))) found.add(u.uid);
				if (found.isEmpty()) return err("没有找到该用户");
				String token = "f" + (next++);
				searches.put(token, found);
				return ok("找到" + found.size() + "个用户").put("token", token);
			}
			case "friendlist": {
				String token = q.getOrDefault("token", ""), udid = q.getOrDefault("udid", "");
				// Back from VerifyfriendActivity: the app sends no method, but a profile opened from a
				// search result list has method find, one opened from any other list another method.
				if (token.equals("viewuser")) token = lastSearch.getOrDefault(udid, "my");
				else if (searches.containsKey(token)) lastSearch.put(udid, token);
				else lastSearch.remove(udid);
				List<User> list = new ArrayList<>();
				if (token.equals("my")) { for (User u : users) if (isFriend(me, u)) list.add(u); }
				else if (searches.containsKey(token)) for (int id : searches.get(token)) list.add(user(id));
				else return err("查找结果已过期");
				JSONArray rows = new JSONArray();
				if (token.equals("my")) list.sort(Comparator.comparing((User u) -> py(u.nickname) + u.nickname));
				for (User u : page(list, q)) rows.put(userRow(u, u.sign).put("py", py(u.nickname)));
				if (!token.equals("my")) return new JSONObject().put("subject", "查找结果").put("record", rows);
				return pydata(rows).put("subject", "我的好友");
			}
			case "viewuser": {
				User f = user(num(q.get("friendid")));
				if (f == null) return err("用户不存在");
				if (f != me) { visits.remove(me.uid + "," + f.uid); visits.put(me.uid + "," + f.uid, now()); }
				JSONObject r = new JSONObject().put("info", new JSONObject().put("nickname", f.nickname).put("sign", f.sign).put("avatar", f.avatar));
				boolean fr = isFriend(me, f), shown = fr && gpsOn(f);
				Pos p = last(f.uid);
				r.put("isfriend", fr ? "1" : "0").put("gps", shown ? "1" : "0");
				r.put("title", f.nickname).put("autoupdate", "1").put("movetip", "地图将跟随" + f.nickname + "移动");
				r.put("clickEvent", event("ViewUserActivity", f).toString());
				JSONArray rec = new JSONArray();
				if (shown && p != null) {
					r.put("address", address(p)).put("lat", "" + p.lat).put("lng", "" + p.lng);
					rec.put(mapRow(f, p));
				} else r.put("address", shown ? "暂无位置" : "");
				return r.put("record", rec);
			}
			case "submit-verifyfriend": {
				User f = user(num(q.get("userid")));
				if (f == null) return err("用户不存在");
				if (f == me) return err("不能添加自己为好友");
				if (isFriend(me, f)) return err("你们已经是好友了");
				requests.removeIf(r -> r.from == me.uid && r.to == f.uid && r.state == 0);
				Req r = new Req();
				r.id = next++;
				r.from = me.uid;
				r.to = f.uid;
				r.readme = q.getOrDefault("readme", "");
				r.method = q.getOrDefault("method", "");
				r.time = now();
				requests.add(r);
				return ok("好友请求已发送");
			}
			case "newfriend": return new JSONObject().put("subject", "新的朋友").put("record", verifyRows(me, q));
			case "viewmsg2": {
				Req r = req(me, q.get("id"));
				if (r == null) return err("消息不存在");
				return new JSONObject().put("message", r.readme.isEmpty() ? "请求添加你为好友" : r.readme).put("info", user(r.from).nickname + " " + time(r.time));
			}
			case "submit-viewmsg2": {
				Req r = req(me, q.get("id"));
				if (r == null) return err("消息不存在");
				if (r.state != 0) return err("该请求已处理");
				boolean agree = q.getOrDefault("token", "").equals("agree");
				r.state = agree ? 1 : 2;
				if (agree) friends.add(pair(r.from, r.to));
				sys(r.from, me.nickname + (agree ? " 同意了你的好友请求" : " 拒绝了你的好友请求"));
				return ok(agree ? "已添加为好友" : "已拒绝");
			}
			case "submit-viewuser":
				if (!t.equals("delfriend")) break;
				if (!friends.remove(pair(me.uid, num(q.get("friendid"))))) return err("你们不是好友");
				return ok("已删除好友");
			case "submit-txl": {
				String m = q.getOrDefault("mobile", "").replaceAll("[^0-9]", "");
				if (m.length() > 11) m = m.substring(m.length() - 11);
				User u = byMobile(m);
				if (u != null) return ok("1").put("friendid", "" + u.uid);
				return new JSONObject().put("invite", "1").put("askti", "邀请好友").put("askmsg", "该号码还没有注册，是否发短信邀请？")
						.put("btnname1", "邀请").put("btnname2", "取消").put("mobile", m)
						.put("inviteco", me.nickname + "邀请你使用好友定位，下载地址：" + url() + "/dingwei.apk");
			}
			case "likes": {
				lastSearch.remove(q.getOrDefault("udid", ""));
				List<String[]> vs = new ArrayList<>();
				for (Map.Entry<String, Long> e : visits.entrySet()) {
					String[] k = e.getKey().split(",");
					if (k[1].equals("" + me.uid)) vs.add(0, new String[]{k[0], "" + e.getValue()});
				}
				vs.sort((x, y) -> Long.compare(Long.parseLong(y[1]), Long.parseLong(x[1])));
				JSONArray rows = new JSONArray();
				for (String[] v : page(vs, q)) {
					User u = user(num(v[0]));
					rows.put(userRow(u, "看过你的主页").put("time", time(Long.parseLong(v[1]))).put("event", "ViewUserActivity").put("friendid", "" + u.uid).put("method", "likes"));
				}
				return new JSONObject().put("title", "谁看过我").put("record", rows);
			}
			case "radar": {
				lastSearch.remove(q.getOrDefault("udid", ""));
				double lat = dbl(q.get("lat")), lng = dbl(q.get("lng"));
				Pos mine = last(me.uid);
				if (lat == 0 && lng == 0 && mine != null) { lat = mine.lat; lng = mine.lng; }
				List<Object[]> near = new ArrayList<>();
				if (lat != 0 || lng != 0) for (User u : users) {
					Pos p = last(u.uid);
					if (u == me || p == null || !gpsOn(u)) continue;
					double d = dist(lat, lng, p.lat, p.lng);
					if (d <= 5000) near.add(new Object[]{u, d});
				}
				near.sort(Comparator.comparingDouble(o -> (Double) o[1]));
				JSONArray rows = new JSONArray();
				for (Object[] o : page(near, q)) {
					User u = (User) o[0];
					long d = Math.round((Double) o[1]);
					rows.put(userRow(u, d < 1000 ? "相距" + d + "米" : String.format("相距%.1f公里", d / 1000.0))
							.put("event", "ViewUserActivity").put("friendid", "" + u.uid).put("method", "radar"));
				}
				return new JSONObject().put("title", "附近的人").put("record", rows);
			}
			case "msglist": {
				String token = q.getOrDefault("token", "");
				JSONArray rows = new JSONArray();
				if (token.equals("verify")) return new JSONObject().put("subject", "新的朋友").put("record", verifyRows(me, q));
				if (token.equals("sys")) {
					List<Sys> l = new ArrayList<>();
					for (Sys s : sysmsgs) if (s.to == me.uid) l.add(0, s);
					for (Sys s : page(l, q)) rows.put(row("pictext", "系统消息", s.text, "icon").put("name", "系统消息").put("token", "sysmsg").put("id", "" + s.id).put("time", time(s.time)));
					return new JSONObject().put("subject", "系统消息").put("record", rows);
				}
				Map<Integer, Msg> lastBy = new LinkedHashMap<>();
				for (int i = messages.size() - 1; i >= 0; i--) {
					Msg m = messages.get(i);
					if (m.hidden.contains(me.uid) || (m.from != me.uid && m.to != me.uid)) continue;
					lastBy.putIfAbsent(m.from == me.uid ? m.to : m.from, m);
				}
				for (Map.Entry<Integer, Msg> e : page(new ArrayList<>(lastBy.entrySet()), q)) {
					User f = user(e.getKey());
					rows.put(userRow(f, summary(e.getValue())).put("token", "dialog").put("friendid", "" + f.uid).put("fid", "0")
							.put("id", "d" + f.uid).put("time", time(e.getValue().time)));
				}
				return new JSONObject().put("subject", "消息").put("record", rows);
			}
			case "submit-msglist": {
				String id = q.getOrDefault("id", "");
				if (id.startsWith("d")) {
					int f = num(id.substring(1));
					for (Msg m : messages) if ((m.from == me.uid && m.to == f) || (m.to == me.uid && m.from == f)) m.hidden.add(me.uid);
				} else {
					sysmsgs.removeIf(s -> s.to == me.uid && ("" + s.id).equals(id));
					Req r = req(me, id);
					if (r != null) r.hidden = true;
				}
				return ok("已删除");
			}
			case "viewmsg": {
				for (Sys s : sysmsgs) if (s.to == me.uid && ("" + s.id).equals(q.get("id")))
					return new JSONObject().put("message", s.text).put("info", "系统消息 " + time(s.time));
				return err("消息不存在");
			}
			case "dialog": {
				User f = user(num(q.get("friendid")));
				if (f == null) return err("用户不存在");
				int lastid = num(q.getOrDefault("lastid", "-1"));
				boolean isNew = t.equals("new");
				List<Msg> l = new ArrayList<>();
				for (int i = messages.size() - 1; i >= 0; i--) {
					Msg m = messages.get(i);
					if (m.hidden.contains(me.uid) || !((m.from == me.uid && m.to == f.uid) || (m.to == me.uid && m.from == f.uid))) continue;
					if (isNew ? m.id > lastid : (lastid == -1 || m.id < lastid)) l.add(m);
				}
				if (!isNew && l.size() > PAGE) l = l.subList(0, PAGE);
				JSONArray rec = new JSONArray();
				for (Msg m : l) rec.put(msgRow(me, m));
				JSONObject r = new JSONObject().put("title", f.nickname).put("jsonRight", event("ViewUserActivity", f).toString()).put("record", rec);
				int newest = lastid;
				for (Msg m : messages) if (!m.hidden.contains(me.uid) && ((m.from == me.uid && m.to == f.uid) || (m.to == me.uid && m.from == f.uid))) newest = Math.max(newest, m.id);
				if (isNew || lastid == -1) r.put("id_right", newest);
				if (!isNew) r.put("id_left", l.isEmpty() ? (lastid == -1 ? 0 : lastid) : l.get(l.size() - 1).id);
				return r;
			}
			case "submit-dialog": {
				User f = user(num(q.get("friendid")));
				if (f == null) return err("用户不存在");
				Msg m = new Msg();
				m.from = me.uid;
				m.to = f.uid;
				m.time = now();
				if (t.equals("send")) {
					m.kind = "text";
					m.text = q.getOrDefault("co", "");
					if (m.text.trim().isEmpty()) return err("消息不能为空");
				} else if (t.equals("audio") || t.equals("picture")) {
					if (file == null) return err("上传失败");
					m.kind = t.equals("audio") ? "audio" : "image";
					m.url = url() + "/upload/" + file;
					m.sec = num(q.get("sec"));
				} else break;
				m.id = next++;
				messages.add(m);
				if (t.equals("picture")) return ok("发送成功");
				return new JSONObject().put("id_right", m.id).put("record", new JSONArray().put(msgRow(me, m)));
			}
			case "contact": {
				if (t.equals("mapsec")) {
					User u = user(num(q.get("userid")));
					if (!canSee(me, u)) return err("对方未开启定位");
					Map<String, Integer> days = new TreeMap<>(Comparator.reverseOrder());
					for (Pos p : track) if (p.uid == u.uid) days.merge(day(p.time), 1, Integer::sum);
					JSONArray rows = new JSONArray();
					for (Map.Entry<String, Integer> e : days.entrySet())
						rows.put(row("pictext", e.getKey(), e.getValue() + "个位置", "mg").put("event", "MapActivity").put("userid", "" + u.uid)
								.put("action", "contact&type=luxian&userid=" + u.uid + "&day=" + e.getKey()));
					if (rows.length() == 0) rows.put(row("text", "", "", "").put("text", "暂无轨迹"));
					return new JSONObject().put("title", u.nickname + "的轨迹").put("record", rows);
				}
				boolean lux = t.equals("luxian");
				if (!lux && !t.equals("map")) break;
				User u = user(num(q.getOrDefault(lux ? "userid" : "viewuid", q.get("userid"))));
				if (!canSee(me, u)) return err("对方未开启定位");
				JSONArray rec = new JSONArray();
				Pos at = last(u.uid);
				if (lux) {
					for (Pos p : track) if (p.uid == u.uid && day(p.time).equals(q.get("day"))) { rec.put(mapRow(u, p).put("subject", time(p.time))); at = p; }
				} else {
					if (at != null) rec.put(mapRow(u, at));
					if (u == me) for (User f : users) if (isFriend(me, f) && gpsOn(f) && last(f.uid) != null) rec.put(mapRow(f, last(f.uid)));
				}
				// Every marker fires the one clickEvent: on the map of all friends that is the friend list.
				JSONObject click = !lux && u == me ? new JSONObject().put("event", "FriendlistActivity").put("token", "my").put("method", "list") : event("ViewUserActivity", u);
				JSONObject r = new JSONObject().put("title", lux ? u.nickname + " " + q.get("day") : (u == me ? "好友地图" : u.nickname + "的位置"))
						.put("movetip", "地图将跟随" + u.nickname + "移动").put("clickEvent", click.toString()).put("record", rec);
				if (at != null) r.put("lat", "" + at.lat).put("lng", "" + at.lng);
				return lux ? r.put("luxian", "1") : r.put("autoupdate", "1");
			}
			case "photo": {
				User u = q.containsKey("userid") ? user(num(q.get("userid"))) : me;
				if (u == null) return err("用户不存在");
				JSONArray rec = new JSONArray();
				for (String p : photos.getOrDefault(u.uid, List.of())) rec.put(new JSONObject().put("pic", p));
				return new JSONObject().put("title", u == me ? "我的相册" : u.nickname + "的相册").put("upload", u == me ? "1" : "0").put("record", rec);
			}
			case "viewvideo": {
				JSONArray cat = new JSONArray(read("videos.json")), rec = new JSONArray(), info = new JSONArray();
				for (int i = 0; i < cat.length(); i++) {
					JSONObject v = cat.getJSONObject(i);
					String pic = abs(v.getString("pic"));
					rec.put(row("pictext", v.getString("subject"), "", pic).put("pic", pic).put("token", v.getString("id")));
					if (v.getString("id").equals(q.get("id"))) {
						JSONArray in = v.getJSONArray("info");
						for (int j = 0; j < in.length(); j++) info.put(new JSONObject(in.getJSONObject(j).toString()).put("type", "info"));
					}
				}
				if (info.length() == 0) return err("视频不存在");
				return new JSONObject().put("info", info).put("record", rec);
			}
			case "getvideo": {
				JSONArray cat = new JSONArray(read("videos.json"));
				for (int i = 0; i < cat.length(); i++)
					if (cat.getJSONObject(i).getString("id").equals(q.get("id"))) return new JSONObject().put("url", abs(cat.getJSONObject(i).getString("url")));
				return err("视频不存在");
			}
			case "submit-me":
				if (!t.equals("avatar")) break;
				if (file == null) return err("上传失败");
				me.avatar = url() + "/upload/" + file;
				return ok("头像已更新").put("picurl", me.avatar);
		}
		if (a.startsWith("submit-") && t.equals("upload")) {
			if (file == null) return err("上传失败");
			String u = url() + "/upload/" + file;
			if (a.equals("submit-photo")) photos.computeIfAbsent(me.uid, k -> new ArrayList<>()).add(0, u);
			return ok("上传成功").put("url", u);
		}
		return err("未知操作");
	}

	// ---------------------------------------------------------------- replies and rows

	private JSONObject welcome(User me) throws Exception {
		JSONObject s = new JSONObject(read("settings.json")), config = new JSONObject(), r = new JSONObject();
		for (Iterator<String> it = s.keys(); it.hasNext(); ) {
			String k = it.next();
			if (s.get(k) instanceof String && !k.equals("TA_APPKEY") && !k.equals("quickreg")) config.put(k, abs(s.getString(k)));
		}
		r.put("config", config).put("TA_APPKEY", s.optString("TA_APPKEY"));
		JSONObject share = s.getJSONObject("share"), ver = s.getJSONObject("version");
		for (JSONObject o : new JSONObject[]{share, ver}) for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); o.put(k, abs(o.getString(k))); }
		r.put("share", share).put("version", ver);
		if (me != null) r.put("info", new JSONObject().put("avatar", me.avatar).put("nickname", me.nickname).put("sign", me.sign));
		else if (s.optString("quickreg").equals("1")) {
			String code = "q" + (next++);
			codes.add(code);
			r.put("quickreg", code);
		}
		return r;
	}

	private JSONObject home(User me) throws Exception {
		int pending = 0;
		for (Req r : requests) if (r.to == me.uid && r.state == 0 && !r.hidden) pending++;
		int nf = 0;
		for (User u : users) if (isFriend(me, u)) nf++;
		String first = new JSONArray(read("videos.json")).getJSONObject(0).getString("id");
		JSONArray rec = new JSONArray().put(userinfoRow(me, "me&type=avatar"))
				.put(row("pictext", "我的好友", nf + "位好友", "default_avatar").put("event", "FriendlistActivity").put("token", "my").put("method", "list"))
				.put(row("pictext", "新的朋友", pending > 0 ? pending + "个好友请求待处理" : "没有新的请求", "default_avatar").put("event", "NewfriendActivity"))
				.put(row("pictext", "消息", "和好友的对话", "icon").put("event", "MsglistActivity").put("token", "dialog"))
				.put(row("pictext", "系统消息", "好友请求的结果", "icon").put("event", "MsglistActivity").put("token", "sys"))
				.put(row("pictext", "好友地图", "好友现在在哪里", "m8").put("event", "MapActivity").put("action", "contact&type=map&viewuid=" + me.uid))
				.put(row("pictext", "雷达", "附近5公里的人", "m8").put("event", "RadarActivity"))
				.put(row("pictext", "查找好友", "按ID、手机号或昵称", "default_avatar").put("event", "FindfriendActivity"))
				.put(row("pictext", "我的相册", (photos.containsKey(me.uid) ? photos.get(me.uid).size() : 0) + "张照片", "m9").put("event", "UserPhotoActivity"))
				.put(row("pictext", "视频", "精选视频", "m6").put("event", "ViewVideoActivity").put("id", first))
				.put(row("pictext", "通讯录", "看看谁在用", "icon").put("event", "MytxlActivity"))
				.put(row("pictext", "谁看过我", "访客记录", "default_avatar").put("event", "LikesActivity"))
				.put(row("pictext", "设置", "定位与账号", "icon").put("event", "SettingActivity"))
				.put(row("pictext", "投诉与建议", "", "icon").put("event", "TousuActivity"));
		return new JSONObject().put("title", "好友定位").put("record", rec);
	}

	private JSONObject login(Map<String, String> q, User u, String text) throws JSONException {
		sessions.put(q.getOrDefault("udid", ""), u.uid);
		return ok(text).put("uid", "" + u.uid).put("nickname", u.nickname).put("avatar", u.avatar).put("sign", u.sign);
	}

	private JSONArray verifyRows(User me, Map<String, String> q) throws JSONException {
		List<Req> l = new ArrayList<>();
		for (Req r : requests) if (r.to == me.uid && r.state == 0 && !r.hidden) l.add(0, r);
		JSONArray rows = new JSONArray();
		for (Req r : page(l, q))
			rows.put(userRow(user(r.from), r.readme.isEmpty() ? "请求添加你为好友" : r.readme).put("token", "verify").put("id", "" + r.id).put("fromid", "" + r.from).put("time", time(r.time)));
		return rows;
	}

	private JSONObject msgRow(User me, Msg m) throws JSONException {
		User from = user(m.from);
		JSONObject r = new JSONObject().put("msgid", "" + m.id).put("type", (m.from == me.uid ? "to_" : "from_") + m.kind)
				.put("text", m.text).put("sec", "" + m.sec).put("avatar", from.avatar).put("time", "" + m.time);
		if (m.kind.equals("audio")) r.put("audio", m.url);
		if (m.kind.equals("image")) r.put("pic", m.url);
		return r;
	}

	private JSONObject mapRow(User u, Pos p) throws JSONException {
		return new JSONObject().put("userid", "" + u.uid).put("fid", "0").put("lat", "" + p.lat).put("lng", "" + p.lng)
				.put("subject", u.nickname).put("online", now() - u.seen < 300 ? "1" : "0").put("icon", icon(u));
	}

	static JSONObject row(String type, String subject, String summary, String icon) throws JSONException {
		return new JSONObject().put("type", type).put("subject", subject).put("summary", summary).put("icon", icon);
	}

	private JSONObject userRow(User u, String summary) throws JSONException {
		return row("pictext", u.nickname, summary, icon(u)).put("name", u.nickname).put("uid", "" + u.uid);
	}

	private JSONObject userinfoRow(User u, String action) throws JSONException {
		JSONObject r = new JSONObject().put("type", "userinfo").put("avatar", icon(u)).put("nickname", u.nickname)
				.put("sign", u.sign.isEmpty() ? "ID:" + u.uid : u.sign);
		return action.isEmpty() ? r : r.put("event", "upload").put("action", action);
	}

	static JSONObject event(String name, User u) throws JSONException {
		return new JSONObject().put("event", name).put("friendid", "" + u.uid);
	}

	/** Search.pydata's grouping: letter title rows, "#" first, then A-Z; py = the letters used. */
	static JSONObject pydata(JSONArray rows) throws JSONException {
		JSONArray out = new JSONArray();
		StringBuilder used = new StringBuilder();
		for (String l : "#,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z".split(",")) {
			boolean any = false;
			for (int i = 0; i < rows.length(); i++) {
				if (!rows.getJSONObject(i).getString("py").equals(l)) continue;
				if (!any) {
					out.put(new JSONObject().put("type", "title").put("py", l).put("subject", l));
					used.append(used.length() > 0 ? "," : "").append(l);
					any = true;
				}
				out.put(rows.getJSONObject(i));
			}
		}
		return new JSONObject().put("py", used.toString()).put("record", out);
	}

	static String py(String name) {
		if (name.isEmpty()) return "#";
		char c = name.charAt(0);
		if (c < 128) return Character.isLetter(c) ? ("" + c).toUpperCase() : "#";
		String[] p = PinyinHelper.toHanyuPinyinStringArray(c);
		return p == null || p.length == 0 ? "#" : p[0].substring(0, 1).toUpperCase();
	}

	// ---------------------------------------------------------------- state helpers

	private User newUser(String nick) {
		User u = new User();
		u.uid = users.size() + 1;
		u.nickname = nick;
		u.seen = now();
		users.add(u);
		return u;
	}

	private User user(int uid) { return uid >= 1 && uid <= users.size() ? users.get(uid - 1) : null; }

	private User byMobile(String m) {
		for (User u : users) if (!m.isEmpty() && u.mobile.equals(m)) return u;
		return null;
	}

	private Req req(User me, String id) {
		for (Req r : requests) if (r.to == me.uid && ("" + r.id).equals(id)) return r;
		return null;
	}

	private Pos last(int uid) {
		for (int i = track.size() - 1; i >= 0; i--) if (track.get(i).uid == uid) return track.get(i);
		return null;
	}

	private void sys(int to, String text) {
		Sys s = new Sys();
		s.id = next++;
		s.to = to;
		s.text = text;
		s.time = now();
		sysmsgs.add(s);
	}

	static String pair(int a, int b) { return Math.min(a, b) + "," + Math.max(a, b); }

	private boolean isFriend(User a, User b) { return a != null && b != null && friends.contains(pair(a.uid, b.uid)); }

	private boolean gpsOn(User u) { return !settings.getOrDefault(u.uid, Map.of()).getOrDefault("gps", "1").equals("0"); }

	private boolean canSee(User me, User u) { return u != null && (u == me || (isFriend(me, u) && gpsOn(u))); }

	static <T> List<T> page(List<T> l, Map<String, String> q) {
		int p = Math.max(1, num(q.getOrDefault("page", "1")));
		return l.subList(Math.min(l.size(), (p - 1) * PAGE), Math.min(l.size(), p * PAGE));
	}

	static String summary(Msg m) { return m.kind.equals("audio") ? "[语音]" : m.kind.equals("image") ? "[图片]" : m.text; }

	static String icon(User u) { return u.avatar.isEmpty() ? "default_avatar" : u.avatar; }

	static String address(Pos p) { return String.format("北纬%.5f° 东经%.5f°", p.lat, p.lng); }

	static double dist(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private String abs(String v) { return v.startsWith("/") ? url() + v : v; }

	static String read(String name) throws IOException { return new String(Files.readAllBytes(new File(DIR + name).toPath()), StandardCharsets.UTF_8); }

	static JSONObject ok(String text) throws JSONException { return new JSONObject().put("success", text); }

	static JSONObject err(String text) throws JSONException { return new JSONObject().put("error", text); }

	static long now() { return System.currentTimeMillis() / 1000; }

	static String time(long t) { return new SimpleDateFormat("MM-dd HH:mm").format(new Date(t * 1000)); }

	static String day(long t) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t * 1000)); }

	static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

	static double dbl(String s) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; } }
}
