// Stand-in for the app's backend (the travel API at /index.php/api.json/<req> and the image hosts'
// /uploads/... files): a small HTTPS server with its state in memory, seeded from seed.json.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class Main {

	static final String API = "/index.php/api.json/";
	static final Object NULL = JSONObject.NULL;

	static JSONObject seed;
	static File images, outbox;
	static String culture = "en";
	static final SecureRandom random = new SecureRandom();
	static final Map<String, User> users = new LinkedHashMap<>();	// by lower-case e-mail
	static final Map<Integer, User> usersById = new HashMap<>();
	static final Map<String, Integer> sessions = new HashMap<>();	// uk -> user id
	static final Map<Integer, JSONObject> events = new TreeMap<>(), places = new TreeMap<>();
	static final Map<Integer, Trip> trips = new TreeMap<>();
	static final List<JSONObject> reports = new ArrayList<>();
	static final Map<String, String> base64 = new HashMap<>();
	static int nextUser = 1, nextTrip = 1;

	static class User {
		int id, gender;
		String email, password, name = "", surname = "", avatar;
		LocalDate birth;
		Integer city;
		Map<Integer, Double> general = new HashMap<>(), activities = new HashMap<>(), locations = new HashMap<>();

		boolean complete() {
			return !name.isEmpty() && !surname.isEmpty() && birth != null && gender != 0 && city != null;
		}
	}

	static class Trip {
		int id, userId, cityId, typeId;
		String name;
		LocalDateTime start, end;
		Map<Integer, Integer> states = new HashMap<>();	// event id -> 0 not going, 1 app's criteria, 2 going
	}

	/** An error answered as {"error": message, "finish": finish} with the given HTTP status. */
	static class Err extends RuntimeException {
		int code;
		boolean finish;

		Err(int code, String message, boolean finish) {
			super(message);
			this.code = code;
			this.finish = finish;
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opt = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2)
			opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		String seedPath = opt.getOrDefault("seed", "stubs/server/seed.json");
		images = new File(opt.getOrDefault("images", new File(new File(seedPath).getAbsoluteFile().getParentFile(), "images").getPath()));
		outbox = new File(opt.getOrDefault("outbox", "target/stub-outbox"));
		outbox.mkdirs();
		load(new JSONObject(new String(Files.readAllBytes(new File(seedPath).toPath()), StandardCharsets.UTF_8)));

		char[] pass = opt.getOrDefault("storepass", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(opt.getOrDefault("keystore", "target/stub-tls/server.p12"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		String bind = opt.getOrDefault("bind", "127.0.0.1");
		int port = Integer.parseInt(opt.getOrDefault("port", "443"));
		HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", Main::handle);
		server.start();
		System.out.println("listening on https://" + bind + ":" + port + " (outbox " + outbox.getAbsolutePath() + ")");
	}

	static void load(JSONObject s) {
		seed = s;
		for (Object o : s.getJSONArray("lugares"))
			places.put(((JSONObject) o).getInt("id"), (JSONObject) o);
		for (Object o : s.getJSONArray("eventos"))
			events.put(((JSONObject) o).getInt("id"), (JSONObject) o);
		for (Object o : s.getJSONArray("usuarios")) {
			JSONObject j = (JSONObject) o;
			User u = new User();
			u.id = j.getInt("id");
			u.email = j.getString("email").toLowerCase(Locale.ROOT);
			u.password = j.getString("password");
			u.name = j.optString("nombre");
			u.surname = j.optString("apellidos");
			u.birth = j.has("fecha_nacimiento") ? LocalDate.parse(j.getString("fecha_nacimiento")) : null;
			u.gender = j.optInt("sexo_id");
			u.city = j.has("ciudad_id") ? j.getInt("ciudad_id") : null;
			u.avatar = j.optString("imagen_perfil", null);
			users.put(u.email, u);
			usersById.put(u.id, u);
			nextUser = Math.max(nextUser, u.id + 1);
		}
		for (Object o : s.getJSONArray("itinerarios")) {
			JSONObject j = (JSONObject) o;
			Map<String, String> q = new HashMap<>();
			for (String k : j.keySet())
				q.put(k, j.get(k).toString());
			createTrip(usersById.get(j.getInt("user_id")), q);
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			if (path.startsWith("/uploads/eventos/images/") || path.startsWith("/uploads/ubicaciones/images/")) {
				File f = new File(images, path.substring(path.lastIndexOf('/') + 1));
				if (!f.isFile())
					throw new Err(404, "No such image", false);
				out = Files.readAllBytes(f.toPath());
				type = "image/png";
			} else if (path.startsWith(API)) {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				culture = "es".equals(q.get("culture")) ? "es" : "en";
				out = tr(answer(path.substring(API.length()), q)).toString().getBytes(StandardCharsets.UTF_8);
			} else {
				throw new Err(404, "Unknown path " + path, false);
			}
		} catch (Err e) {
			code = e.code;
			out = new JSONObject().put("error", e.getMessage()).put("finish", e.finish).toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = new JSONObject().put("error", String.valueOf(e)).put("finish", false).toString().getBytes(StandardCharsets.UTF_8);
		}
		System.out.println(code + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Each value is decoded once; a value the app had URLEncoder-encoded before the URI quoted it is decoded again. */
	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					q.put(decode(p.substring(0, i)), decode(p.substring(i + 1)));
			}
		return q;
	}

	static String decode(String s) {
		try {
			s = URLDecoder.decode(s, StandardCharsets.UTF_8);
			if (s.matches("(?s).*%[0-9A-Fa-f]{2}.*"))
				s = URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// a lone '%' in free text stays as it is
		}
		return s;
	}

	static Object answer(String req, Map<String, String> q) throws IOException {
		switch (req) {
		case "check_user":
			return new JSONObject().put("found", users.containsKey(need(q, "email").trim().toLowerCase(Locale.ROOT)));
		case "register":
			return register(need(q, "username").trim().toLowerCase(Locale.ROOT));
		case "login_android": {
			User u = users.get(need(q, "username").trim().toLowerCase(Locale.ROOT));
			if (u == null || !u.password.equals(q.get("password")))
				throw bad(msg("Wrong e-mail or password.", "Correo o contraseña incorrectos."));
			String uk = token(16);
			sessions.put(uk, u.id);
			return placeIds(u, new JSONObject().put("uk", uk).put("user_id", String.valueOf(u.id))
					.put("imagen_perfil_base64", u.avatar == null ? NULL : base64(u.avatar))
					.put("activo_total", String.valueOf(u.complete())).put("nombre", u.name).put("apellidos", u.surname));
		}
		case "logout":
			session(q);
			sessions.remove(q.get("uk"));
			return new JSONObject().put("logout", true);
		case "obtener_paises_ususario":
			return named(seed.getJSONArray("paises"), null, 0);
		case "obtener_regiones_ususario":
			return named(seed.getJSONArray("regiones"), "pais_id", num(q, "pais_id"));
		case "obtener_ciudades_ususario":
			return named(seed.getJSONArray("ciudades"), "region_id", num(q, "region_id"));
		case "obtener_ciudades_viaje": {
			JSONArray a = new JSONArray();
			for (Object o : seed.getJSONArray("ciudades")) {
				int id = ((JSONObject) o).getInt("id");
				if (places.values().stream().anyMatch(p -> p.getInt("ciudad_id") == id))
					a.put(new JSONObject().put("id", id).put("nombre_ciudad", ((JSONObject) o).get("nombre")));
			}
			return a;
		}
		case "obtener_tipos":
			return seed.getJSONObject("tipos");
		case "usuario_perfil": {
			User u = session(q);
			int gender = u.gender != 0 ? u.gender : seed.getJSONObject("tipos").getJSONArray("sexo").getJSONObject(0).getInt("id");
			return placeIds(u, new JSONObject().put("user_id", u.id).put("nombre", u.name).put("apellidos", u.surname)
					.put("imagen_perfil", u.avatar == null ? NULL : u.avatar).put("uk", q.get("uk")).put("sexo_id", gender)
					.put("fecha_nacimiento", (u.birth != null ? u.birth : LocalDate.now()).toString()));
		}
		case "editar_perfil_usuario":
			return editProfile(session(q), q);
		case "usuario_intereses_generales": {
			User u = session(q);
			JSONArray a = new JSONArray();
			for (Object o : seed.getJSONArray("intereses_generales")) {
				JSONObject i = new JSONObject(o.toString());
				a.put(i.put("id", String.valueOf(i.getInt("id")))
						.put("valor", String.valueOf(u.general.getOrDefault(i.getInt("id"), i.getDouble("valor")))));
			}
			return a;
		}
		case "editar_intereses_generales": {
			User u = session(q);
			int id = num(q, "interes_id");
			if (find(seed.getJSONArray("intereses_generales"), id) == null)
				throw bad(msg("Unknown interest.", "Interés desconocido."));
			u.general.put(id, value(q, "valor"));
			return new JSONObject().put("id", String.valueOf(id)).put("valor", String.valueOf(u.general.get(id)));
		}
		case "usuario_intereses_especificos_ubicacion_actividad": {
			User u = session(q);
			return new JSONObject().put("actividades", tree(seed.getJSONArray("actividades"), u.activities))
					.put("ubicaciones", tree(seed.getJSONArray("ubicaciones"), u.locations));
		}
		case "editar_especificos_actividades":
			return editSpecific(seed.getJSONArray("actividades"), session(q).activities, q);
		case "editar_especificos_ubicaciones":
			return editSpecific(seed.getJSONArray("ubicaciones"), session(q).locations, q);
		case "usuario_itinerarios": {
			User u = session(q);
			JSONArray a = new JSONArray();
			for (Trip t : trips.values())
				if (t.userId == u.id)
					a.put(trip(t));
			return a;
		}
		case "crear_itinerario":
			return trip(createTrip(session(q), q));
		case "itinerario_show_completo_imagenes":
		case "recargar_itinerario_normal":
			return showTrip(trip(q), req.startsWith("itinerario"));
		case "editar_itinerario_completo_imagenes": {
			Trip t = trip(q);
			JSONArray a = new JSONArray();
			for (JSONObject e : sorted(t.cityId))
				a.put(event(e, t.states.getOrDefault(e.getInt("id"), 0), true));
			return a;
		}
		case "evento_itinerario_in":
		case "evento_itinerario_criteria":
		case "evento_itinerario_not": {
			Trip t = trip(q);
			JSONObject e = events.get(num(q, "evento_id"));
			if (e == null || places.get(e.getInt("ubicacion_id")).getInt("ciudad_id") != t.cityId)
				throw bad(msg("This event is not in the trip's city.", "Este evento no es de la ciudad del viaje."));
			int state = req.endsWith("_in") ? 2 : req.endsWith("_criteria") ? 1 : 0;
			t.states.put(e.getInt("id"), state);
			return new JSONObject().put("evento_id", String.valueOf(e.getInt("id"))).put("estado", String.valueOf(state));
		}
		case "valorar_evento": {
			session(q);
			JSONObject e = events.get(num(q, "evento_id"));
			if (e == null)
				throw bad(msg("Unknown event.", "Evento desconocido."));
			double v = value(q, "valoracion");
			int votes = e.optInt("votos");
			e.put("valoracion", (e.getDouble("valoracion") * votes + v) / (votes + 1)).put("votos", votes + 1);
			return new JSONObject().put("valoracion", rating(e));
		}
		case "reportar_contenido":
			return report(session(q), q);
		default:
			throw new Err(404, "Unknown request: " + req, false);
		}
	}

	// ---- accounts and profile

	static JSONObject register(String email) throws IOException {
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw bad(msg("That is not a valid e-mail address.", "La dirección de correo no es válida."));
		if (users.containsKey(email))
			throw bad(msg("This e-mail is already registered.", "Este correo ya está registrado."));
		User u = new User();
		u.id = nextUser++;
		u.email = email;
		StringBuilder pw = new StringBuilder();
		String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		for (int i = 0; i < 10; i++)
			pw.append(chars.charAt(random.nextInt(chars.length())));
		u.password = pw.toString();
		users.put(email, u);
		usersById.put(u.id, u);
		// The welcome mail with the generated password is only written to a text file in the
		// outbox folder, named after the address; nothing is sent by mail.
		try (Writer w = new FileWriter(new File(outbox, email + ".txt"), StandardCharsets.UTF_8)) {
			w.write("To: " + email + "\nSubject: Your new account\n\nWelcome! Your account has been created.\n"
					+ "Log in with this e-mail address and the password below; you can change it when you complete your profile.\n\n"
					+ "password: " + u.password + "\n");
		}
		return new JSONObject().put("registered", email);
	}

	static JSONObject editProfile(User u, Map<String, String> q) {
		String name = need(q, "nombre").trim(), surname = need(q, "apellidos").trim();
		if (name.isEmpty() || surname.isEmpty())
			throw bad(msg("Name and surname are required.", "El nombre y los apellidos son obligatorios."));
		LocalDate birth = date(need(q, "fecha_nacimiento"));
		if (!birth.isBefore(LocalDate.now()))
			throw bad(msg("The birth date must be in the past.", "La fecha de nacimiento debe ser anterior a hoy."));
		int gender = num(q, "sexo");
		if (find(seed.getJSONObject("tipos").getJSONArray("sexo"), gender) == null)
			throw bad(msg("Unknown gender.", "Sexo desconocido."));
		Integer city = q.containsKey("ciudad") ? num(q, "ciudad") : u.city;
		if (city != null && find(seed.getJSONArray("ciudades"), city) == null)
			throw bad(msg("Unknown city.", "Ciudad desconocida."));
		String pw = q.get("password");
		if (pw != null && !pw.isEmpty())
			u.password = pw;
		u.name = name;
		u.surname = surname;
		u.birth = birth;
		u.gender = gender;
		u.city = city;
		return new JSONObject().put("activo_total", String.valueOf(u.complete()));
	}

	/** Adds cities_id, regions_id and countries_id (decimal strings, or null) of the user's city. */
	static JSONObject placeIds(User u, JSONObject o) {
		JSONObject city = u.city == null ? null : find(seed.getJSONArray("ciudades"), u.city);
		JSONObject region = city == null ? null : find(seed.getJSONArray("regiones"), city.getInt("region_id"));
		return o.put("cities_id", city == null ? NULL : String.valueOf(city.getInt("id")))
				.put("regions_id", region == null ? NULL : String.valueOf(region.getInt("id")))
				.put("countries_id", region == null ? NULL : String.valueOf(region.getInt("pais_id")));
	}

	static User session(Map<String, String> q) {
		Integer id = sessions.get(q.get("uk"));
		if (id == null || !String.valueOf(id).equals(q.get("user_id")))
			throw new Err(401, msg("Your session has expired. Please log in again.", "Tu sesión ha caducado. Vuelve a iniciar sesión."), false);
		return usersById.get(id);
	}

	// ---- interests

	static JSONArray tree(JSONArray nodes, Map<Integer, Double> values) {
		JSONArray a = new JSONArray();
		for (Object o : nodes) {
			JSONObject n = (JSONObject) o;
			JSONObject r = new JSONObject().put("id", String.valueOf(n.getInt("id"))).put("nombre", n.get("nombre"))
					.put("val", String.valueOf(values.getOrDefault(n.getInt("id"), n.getDouble("val"))));
			if (n.has("childs"))
				r.put("childs", tree(n.getJSONArray("childs"), values));
			a.put(r);
		}
		return a;
	}

	static JSONObject editSpecific(JSONArray nodes, Map<Integer, Double> values, Map<String, String> q) {
		int id = num(q, "interes_id");
		if (node(nodes, id) == null)
			throw bad(msg("Unknown interest.", "Interés desconocido."));
		values.put(id, value(q, "valor_interes"));
		return new JSONObject().put("id", String.valueOf(id)).put("val", String.valueOf(values.get(id)));
	}

	static JSONObject node(JSONArray nodes, int id) {
		for (Object o : nodes) {
			JSONObject n = (JSONObject) o, r = n.getInt("id") == id ? n : n.has("childs") ? node(n.getJSONArray("childs"), id) : null;
			if (r != null)
				return r;
		}
		return null;
	}

	// ---- trips and events

	static Trip createTrip(User u, Map<String, String> q) {
		Trip t = new Trip();
		t.name = need(q, "nombre").trim();
		t.cityId = num(q, "ciudad_id");
		t.typeId = num(q, "tipo_viaje_id");
		if (t.name.isEmpty())
			throw bad(msg("The trip needs a name.", "El viaje necesita un nombre."));
		if (places.values().stream().noneMatch(p -> p.getInt("ciudad_id") == t.cityId))
			throw bad(msg("There are no events in that city.", "No hay eventos en esa ciudad."));
		if (find(seed.getJSONObject("tipos").getJSONArray("tipo_viaje"), t.typeId) == null)
			throw bad(msg("Unknown trip type.", "Tipo de viaje desconocido."));
		t.start = date(need(q, "fecha_inicio")).atTime(hour(need(q, "hora_inicio")));
		t.end = date(need(q, "fecha_fin")).atTime(hour(need(q, "hora_fin")));
		if (!t.start.isBefore(t.end))
			throw bad(msg("The return must be after the departure.", "La vuelta debe ser posterior a la salida."));
		if (ChronoUnit.DAYS.between(t.start.toLocalDate(), t.end.toLocalDate()) >= 14)
			throw bad(msg("A trip lasts less than 14 days.", "Un viaje dura menos de 14 días."));
		t.id = nextTrip++;
		t.userId = u.id;
		for (JSONObject e : sorted(t.cityId))
			if (inside(t, e))
				t.states.put(e.getInt("id"), 2);
		trips.put(t.id, t);
		return t;
	}

	/** The session user's trip named by itinerario_id; an unknown one closes the trip screen (finish). */
	static Trip trip(Map<String, String> q) {
		User u = session(q);
		Trip t = trips.get(num(q, "itinerario_id"));
		if (t == null || t.userId != u.id)
			throw new Err(400, msg("This trip does not exist.", "Este viaje no existe."), true);
		return t;
	}

	static JSONObject trip(Trip t) {
		return new JSONObject().put("id", String.valueOf(t.id)).put("nombre", t.name).put("ciudad_id", String.valueOf(t.cityId))
				.put("fecha_inicio", t.start.toLocalDate().toString()).put("hora_inicio", t.start.toLocalTime().toString())
				.put("fecha_fin", t.end.toLocalDate().toString()).put("hora_fin", t.end.toLocalTime().toString());
	}

	/**
	 * The trip's events: those marked going, and those left to the app's criteria that fall inside the
	 * trip's dates and hours; by date and hour. distancia_minutos is the walk to the next event of the
	 * same day (the app shows it under an event only when another one follows that day), "0" for the last.
	 * A trip without events is answered without "eventos" (the app then says the trip has none).
	 */
	static JSONObject showTrip(Trip t, boolean full) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject e : sorted(t.cityId)) {
			int state = t.states.getOrDefault(e.getInt("id"), 0);
			if (state == 2 || state == 1 && inside(t, e))
				list.add(e);
		}
		JSONArray a = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			JSONObject e = list.get(i), next = i + 1 < list.size() ? list.get(i + 1) : null;
			long minutes = next != null && next.getString("fecha").equals(e.getString("fecha"))
					? walk(places.get(e.getInt("ubicacion_id")), places.get(next.getInt("ubicacion_id"))) : 0;
			JSONObject r = new JSONObject().put("evento_id", String.valueOf(e.getInt("id"))).put("fecha", e.getString("fecha"))
					.put("hora", e.getString("hora") + ":00").put("distancia_minutos", String.valueOf(minutes));
			if (full)
				r.put("evento", event(e, t.states.get(e.getInt("id")), false));
			a.put(r);
		}
		return a.length() == 0 ? trip(t) : trip(t).put("eventos", a);
	}

	static JSONObject event(JSONObject e, int state, boolean edit) {
		JSONObject r = new JSONObject(e.toString());
		JSONObject l = new JSONObject(places.get(e.getInt("ubicacion_id")).toString());
		for (String k : new String[] {"fecha", "hora", "ubicacion_id", "votos"})
			r.remove(k);
		if (!edit)
			r.remove("id");
		else
			r.put("id", String.valueOf(e.getInt("id")));
		JSONObject address = new JSONObject().put("map_latitud", l.remove("map_latitud")).put("map_longitud", l.remove("map_longitud"))
				.put("calendario", l.remove("calendario"));
		l.remove("ciudad_id");
		l.put(edit ? "direccion" : "Direccion", address).put("foto_ubicacion_base64", base64(l.getString("foto_ubicacion")));
		return r.put("ubicacion", l).put("duracion", e.getString("duracion") + ":00").put("estado", String.valueOf(state))
				.put("valoracion", rating(e)).put("imagen_evento_base64", base64(e.getString("imagen_evento")));
	}

	static List<JSONObject> sorted(int cityId) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject e : events.values())
			if (places.get(e.getInt("ubicacion_id")).getInt("ciudad_id") == cityId)
				list.add(e);
		list.sort(Comparator.comparing((JSONObject e) -> start(e)).thenComparing(e -> e.getInt("id")));
		return list;
	}

	static LocalDateTime start(JSONObject e) {
		return LocalDate.parse(e.getString("fecha")).atTime(LocalTime.parse(e.getString("hora")));
	}

	static boolean inside(Trip t, JSONObject e) {
		LocalDateTime s = start(e);
		return !s.isBefore(t.start) && !s.isAfter(t.end);
	}

	/** Walking minutes at 5 km/h along the great-circle distance between two places. */
	static long walk(JSONObject a, JSONObject b) {
		double la1 = Math.toRadians(a.getDouble("map_latitud")), la2 = Math.toRadians(b.getDouble("map_latitud"));
		double dla = la2 - la1, dlo = Math.toRadians(b.getDouble("map_longitud") - a.getDouble("map_longitud"));
		double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
		return Math.round(2 * 6371 * Math.asin(Math.sqrt(h)) / 5 * 60);
	}

	static String rating(JSONObject e) {
		return String.format(Locale.ROOT, "%.1f", e.getDouble("valoracion"));
	}

	static JSONObject report(User u, Map<String, String> q) throws IOException {
		String kind = need(q, "tipo"), text = need(q, "userText").trim();
		int id = num(q, "id");
		if (!(kind.equals("e") && events.containsKey(id) || kind.equals("u") && places.containsKey(id)))
			throw bad(msg("There is nothing to report there.", "No hay nada que denunciar ahí."));
		if (text.isEmpty())
			throw bad(msg("Please describe the problem.", "Describe el problema, por favor."));
		JSONObject r = new JSONObject().put("user_id", u.id).put("tipo", kind).put("id", id).put("texto", text)
				.put("fecha", LocalDateTime.now().withNano(0).toString());
		reports.add(r);
		try (Writer w = new FileWriter(new File(outbox, "reports.txt"), StandardCharsets.UTF_8, true)) {
			w.write(r + "\n");
		}
		return r;
	}

	// ---- helpers

	static String base64(String file) {
		return file.isEmpty() ? "" : base64.computeIfAbsent(file, f -> {
			try {
				return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(images, f).toPath()));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** {id (string), nombre} of the rows whose key equals value (all rows when key is null). */
	static JSONArray named(JSONArray rows, String key, int value) {
		JSONArray a = new JSONArray();
		for (Object o : rows) {
			JSONObject j = (JSONObject) o;
			if (key == null || j.getInt(key) == value)
				a.put(new JSONObject().put("id", String.valueOf(j.getInt("id"))).put("nombre", j.get("nombre")));
		}
		return a;
	}

	static JSONObject find(JSONArray rows, int id) {
		for (Object o : rows)
			if (((JSONObject) o).getInt("id") == id)
				return (JSONObject) o;
		return null;
	}

	/** Replaces each {"en": .., "es": ..} of the seed by the text in the request's culture. */
	static Object tr(Object o) {
		if (o instanceof JSONArray) {
			JSONArray a = new JSONArray();
			for (Object x : (JSONArray) o)
				a.put(tr(x));
			return a;
		}
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o, r = new JSONObject();
			if (j.length() == 2 && j.has("en") && j.has("es"))
				return j.getString(culture);
			for (String k : j.keySet())
				r.put(k, tr(j.get(k)));
			return r;
		}
		return o;
	}

	static String need(Map<String, String> q, String k) {
		String v = q.get(k);
		if (v == null)
			throw bad(msg("Missing parameter ", "Falta el parámetro ") + k);
		return v;
	}

	/** The leading digits of a parameter (the app may glue text after a number, as in "sexo=5null"). */
	static int num(Map<String, String> q, String k) {
		String v = need(q, k).replaceFirst("^\\s*(\\d+).*$", "$1");
		if (!v.matches("\\d+"))
			throw bad(msg("Invalid value for ", "Valor no válido para ") + k);
		return Integer.parseInt(v);
	}

	/** A preference or rating value, 1 to 5. */
	static double value(Map<String, String> q, String k) {
		try {
			double v = Double.parseDouble(need(q, k));
			if (v >= 1 && v <= 5)
				return v;
		} catch (NumberFormatException e) {
			// answered below
		}
		throw bad(msg("The value must be between 1 and 5.", "El valor debe estar entre 1 y 5."));
	}

	/** dd/MM/yyyy as the app sends it (yyyy-MM-dd is taken too). */
	static LocalDate date(String s) {
		try {
			String[] p = s.trim().split("/");
			return p.length == 3 ? LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0])) : LocalDate.parse(s.trim());
		} catch (RuntimeException e) {
			throw bad(msg("Invalid date: ", "Fecha no válida: ") + s);
		}
	}

	static LocalTime hour(String s) {
		try {
			String[] p = s.trim().split(":");
			return LocalTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
		} catch (RuntimeException e) {
			throw bad(msg("Invalid hour: ", "Hora no válida: ") + s);
		}
	}

	static String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String msg(String en, String es) {
		return culture.equals("es") ? es : en;
	}

	static Err bad(String message) {
		return new Err(400, message, false);
	}
}
