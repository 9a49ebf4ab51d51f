/*
 * Stand-in for the gym's server, which can't be had here: a small working replacement that answers
 * every call the app makes (shared api.md) from the seed data it ships (gym-seed.json) and keeps
 * the tokens, bookings, registration codes and credentials it is given while it runs. Its licence
 * calls always refuse. Run alone: it listens on 127.0.0.1 and prints its port.
 */
package gymserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GymServer {

    private static final String GUEST = "1000000";
    private static final String PRINT_CODE = "0000";

    private final JSONObject seed;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    private final Set<String> tokens = new HashSet<>();
    /** class bookings: idFuncionariosAtividadesGrupo + "|" + yyyy-MM-dd -> bookings */
    private final Map<String, List<JSONObject>> classBookings = new HashMap<>();
    private int bookingNumber = 0;
    /** generic bookings: numSocio|type|option|day */
    private final Set<String> genericBookings = new HashSet<>();
    /** PT bookings as they were made */
    public final List<JSONObject> ptBookings = new ArrayList<>();
    /** registration codes by member number, as "emailed" */
    public final Map<String, String> registrationCodes = new HashMap<>();

    public GymServer(int port) throws IOException, JSONException {
        seed = new JSONObject(new String(readAll(GymServer.class.getResourceAsStream("/gym-seed.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        GymServer server = new GymServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("gym server on http://127.0.0.1:" + server.port());
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String script = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (script.endsWith(".jpg") || script.endsWith(".png")) {
                InputStream image = GymServer.class.getResourceAsStream("/images/" + script);
                if (image == null)
                    send(ex, 404, "image/png", new byte[0]);
                else
                    send(ex, 200, "image/png", readAll(image));
                return;
            }
            JSONObject in = new JSONObject();
            for (Map.Entry<String, String> e : query.entrySet())
                in.put(e.getKey(), e.getValue());
            if (body.length > 0) {
                String text = new String(body, StandardCharsets.UTF_8);
                if (text.trim().startsWith("{")) {
                    JSONObject json = new JSONObject(text);
                    for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                        String k = it.next();
                        in.put(k, json.get(k));
                    }
                } else {
                    for (Map.Entry<String, String> e : parseQuery(text).entrySet())
                        in.put(e.getKey(), e.getValue());
                }
            }
            String method = in.optString("method");
            if (needsToken(method) && !tokens.contains(bearer(ex))) {
                send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject out = answer(script, method, in);
            if (out == null) {
                send(ex, 404, "application/json", "{\"error\":\"unknown call\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"error\":\"server error\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean needsToken(String method) {
        switch (method) {
            case "getTraininPlanMobile":
            case "getDataTrainingPlan":
            case "getNumberTrainingPlans":
            case "getAllActivitiesOfTodayInGymFilteredWithoutNumSocio":
            case "addReservationOfClientToActivityGroupClasses":
            case "addReservationOfClientToActivityGroupClassesGuestMember":
            case "getDetailsGroupClassFromEmployee":
            case "addReservationOfPtNew":
            case "addReservationOfPtOld":
            case "addGenericReservation":
                return true;
            default:
                return false;
        }
    }

    private JSONObject answer(String script, String method, JSONObject in) throws JSONException {
        switch (script + "|" + method) {
            case "apiUsers.php|checkLicenseTablets":
                return new JSONObject().put("successCheckLicenseTablets", "0");
            case "apiUsers.php|checkLicenseTabletsVendorId":
                return new JSONObject().put("successCheckLicenseTabletsVendorId", "0");
            case "apiUsers.php|getConfigurationsDataTablet":
                return configuration(in);
            case "apiUsers.php|getUserRestrict":
                return userLogin(in, "successLogin", false);
            case "apiUsers.php|loginUserClientTablet":
                return userLogin(in, "successLoginUserClientTablet", true);
            case "apiUsers.php|verifyStateOfClient":
                return verifyState(in);
            case "apiUsers.php|sendRegisterCodeToClient":
                return sendCode(in);
            case "apiUsers.php|registClient":
                return regist(in);
            case "apiUsers.php|loginUserClientClasses":
                return new JSONObject().put("successLoginUserClientClasses", "1").put("numSocio", GUEST).put("token", newToken());
            case "api.php|getTraininPlanMobile":
                return planExercises(in);
            case "api.php|getDataTrainingPlan":
                return planData(in);
            case "api.php|getNumberTrainingPlans":
                return planLetters(in);
            case "apiGroupClasses.php|getAllActivitiesOfTodayInGymFilteredWithToken":
                return classesOfToday(in);
            case "apiGroupClasses.php|getAllActivitiesOfTodayInGymFilteredWithoutNumSocio":
                return new JSONObject().put("successGetAllGroupClassesOfTodayOfGymWithoutNumSocio", "1")
                        .put("getAllGroupClassesOfTodayOfGymWithoutNumSocio", classCards(in.optString("dia_semana")))
                        .put("getAllHolidaysInGymWithoutNumSocio", gym(in).getJSONArray("holidays"));
            case "apiGroupClasses.php|getActivitiesOfTodayOfGroupClass":
                return sessionsOfClass(in);
            case "apiGroupClasses.php|addReservationOfClientToActivityGroupClasses":
                return bookClass(in, false);
            case "apiGroupClasses.php|addReservationOfClientToActivityGroupClassesGuestMember":
                return bookClass(in, true);
            case "apiGroupClasses.php|getDetailsGroupClassFromEmployee":
                return classBookingList(in);
            case "apiPTServices.php|getLoginPt":
                return ptLogin(in);
            case "apiPTServices.php|addReservationOfPtNew":
                return bookPt(in, true);
            case "apiPTServices.php|addReservationOfPtOld":
                return bookPt(in, false);
            case "apiCalendarAndSchedule.php|loginGenericReservation":
                return genericLogin(in);
            case "apiCalendarAndSchedule.php|addGenericReservation":
                return bookGeneric(in.getString("fk_numSocio"), in.getString("fk_idTiposReserva"), in.getString("fk_idOpcoesReserva"));
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- configuration and members

    private JSONObject gym(JSONObject in) throws JSONException {
        JSONArray gyms = seed.getJSONArray("gyms");
        for (int i = 0; i < gyms.length(); i++)
            if (gyms.getJSONObject(i).getString("gymName").equalsIgnoreCase(in.optString("gymName").trim()))
                return gyms.getJSONObject(i);
        return gyms.getJSONObject(0);
    }

    private JSONObject configuration(JSONObject in) throws JSONException {
        JSONArray gyms = seed.getJSONArray("gyms");
        for (int i = 0; i < gyms.length(); i++) {
            JSONObject g = gyms.getJSONObject(i);
            if (g.getString("gymName").equalsIgnoreCase(in.optString("gymName").trim()))
                return new JSONObject().put("successGetConfigurationsDataTablet", "1")
                        .put("getConfigurationsDataTablet", new JSONArray().put(g.getJSONObject("configuration")))
                        .put("getOptions", g.getJSONArray("options"));
        }
        return new JSONObject().put("successGetConfigurationsDataTablet", "0");
    }

    /** The entry of the list whose key holds that value; null when none does or there is no list. */
    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.getJSONObject(i).getString(key).equals(value))
                return list.getJSONObject(i);
        return null;
    }

    private JSONObject member(String numSocio) throws JSONException {
        return find(seed.getJSONArray("members"), "numSocio", numSocio);
    }

    /** The member named by numSocio, by tagRFID or by username and password; null when none matches. */
    private JSONObject identify(JSONObject in) throws JSONException {
        JSONArray members = seed.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (in.has("numSocio") && m.getString("numSocio").equals(in.getString("numSocio").trim()))
                return m;
            if (in.has("tagRFID") && tagMatches(m.getString("tagRFID"), in.getString("tagRFID").trim()))
                return m;
            if (in.has("username") && m.getString("username").length() > 0 && m.getString("username").equals(in.getString("username"))
                    && m.getString("password").equals(in.optString("password")))
                return m;
        }
        return null;
    }

    /** Cards are stored by their hex tag; readers set to DECIMAL send the same number in decimal. */
    private static boolean tagMatches(String stored, String given) {
        if (stored.isEmpty() || given.isEmpty())
            return false;
        return stored.equalsIgnoreCase(given) || (given.matches("\\d+") && String.valueOf(Long.parseLong(stored, 16)).equals(given));
    }

    private static boolean active(JSONObject m) throws JSONException {
        return m.getString("estado").equals("ativo");
    }

    private String newToken() {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.add(token);
        return token;
    }

    // ---------------------------------------------------------------- training plans

    private JSONObject userLogin(JSONObject in, String key, boolean withCredentials) throws JSONException {
        JSONObject m = identify(in);
        if (m == null || (!withCredentials && !active(m)))
            return new JSONObject().put(key, "0");
        if (!active(m))
            return new JSONObject().put(key, "3");
        String planId = m.isNull("id_planoTreino") ? "null" : m.getString("id_planoTreino");
        JSONObject user = new JSONObject();
        for (String k : new String[]{"numSocio", "nome", "codigo", "sexo", "idade", "dataDeNascimento"})
            user.put(k, m.getString(k));
        user.put("MAX(id_planoTreino)", planId);
        user.put("MAX(numEsquema)", planId.equals("null") ? "null" : seed.getJSONObject("plans").getJSONObject(planId).getString("numEsquema"));
        user.put("nomePlano", m.optString("ultimoPlano", "null"));
        user.put("dataFinalizacaoPlano", m.optString("dataUltimoPlano", ""));
        return new JSONObject().put(key, "1").put("token", newToken()).put("getUser", new JSONArray().put(user));
    }

    private JSONObject planOfMember(JSONObject in) throws JSONException {
        JSONObject m = member(in.optString("numSocio"));
        if (m == null || m.isNull("id_planoTreino"))
            return null;
        JSONObject plan = seed.getJSONObject("plans").getJSONObject(m.getString("id_planoTreino"));
        return plan.getString("numEsquema").equals(in.optString("numEsquema")) ? plan : null;
    }

    private JSONObject planExercises(JSONObject in) throws JSONException {
        JSONObject plan = planOfMember(in);
        return new JSONObject().put("user", plan == null ? new JSONArray() : plan.getJSONArray("exercicios"));
    }

    private JSONObject planData(JSONObject in) throws JSONException {
        JSONObject plan = seed.getJSONObject("plans").optJSONObject(in.optString("id_planoTreino"));
        return new JSONObject().put("getDataTrainingPlan", plan == null ? new JSONArray() : new JSONArray().put(plan.getJSONObject("dados")));
    }

    private JSONObject planLetters(JSONObject in) throws JSONException {
        JSONArray letters = new JSONArray();
        JSONObject plan = seed.getJSONObject("plans").optJSONObject(in.optString("id_planoTreino"));
        if (plan != null) {
            Set<String> seen = new java.util.LinkedHashSet<>();
            JSONArray ex = plan.getJSONArray("exercicios");
            for (int i = 0; i < ex.length(); i++)
                seen.add(ex.getJSONObject(i).getString("plano"));
            for (String letter : seen)
                letters.put(new JSONObject().put("plano", letter));
        }
        return new JSONObject().put("getNumberTrainingPlans", letters);
    }

    // ---------------------------------------------------------------- registration

    private JSONObject verifyState(JSONObject in) throws JSONException {
        JSONObject m = member(in.optString("numSocio"));
        int state = m == null ? 0 : !active(m) ? 2 : m.getString("email").isEmpty() ? 3 : 1;
        JSONObject out = new JSONObject().put("successVerifyStateOfClient", state);
        if (state == 1)
            out.put("verifyStateOfClient", new JSONArray().put(new JSONObject().put("email", m.getString("email"))));
        return out;
    }

    private JSONObject sendCode(JSONObject in) throws JSONException {
        JSONObject m = member(in.optString("numSocio"));
        if (m == null || m.getString("email").isEmpty())
            return new JSONObject().put("successSendRegisterCodeToClient", "0");
        String code = String.format("%06d", random.nextInt(1000000));
        registrationCodes.put(m.getString("numSocio"), code);
        System.out.println("email to " + m.getString("email") + ": registration code " + code);
        return new JSONObject().put("successSendRegisterCodeToClient", "1");
    }

    private JSONObject regist(JSONObject in) throws JSONException {
        JSONObject m = member(in.optString("numSocio"));
        String code = m == null ? null : registrationCodes.get(m.getString("numSocio"));
        if (code == null || !code.equals(in.optString("codigo")))
            return new JSONObject().put("successRegistClient", "0");
        JSONArray members = seed.getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            if (members.getJSONObject(i) != m && members.getJSONObject(i).getString("username").equals(in.getString("username")))
                return new JSONObject().put("successRegistClient", "2");
        m.put("username", in.getString("username")).put("password", in.getString("password"));
        registrationCodes.remove(m.getString("numSocio"));
        return new JSONObject().put("successRegistClient", "1");
    }

    // ---------------------------------------------------------------- group classes

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The cards of the classes with sessions on that weekday (0 = Monday), with the next session from now. */
    private JSONArray classCards(String diaSemana) throws JSONException {
        String now = new SimpleDateFormat("HH:mm:ss").format(new Date());
        JSONArray cards = new JSONArray();
        JSONArray classes = seed.getJSONArray("groupClasses");
        for (int i = 0; i < classes.length(); i++) {
            JSONObject c = classes.getJSONObject(i);
            String next = null;
            boolean today = false;
            for (JSONObject s : sessionsOn(c, diaSemana)) {
                today = true;
                String hora = s.getString("hora");
                if (hora.compareTo(now) >= 0 && (next == null || hora.compareTo(next) < 0))
                    next = hora;
            }
            if (today)
                cards.put(new JSONObject().put("descricao", c.getString("descricao")).put("nome_imagem", c.getString("nome_imagem"))
                        .put("horaProximaAula", next == null ? "" : next));
        }
        return cards;
    }

    private static List<JSONObject> sessionsOn(JSONObject groupClass, String diaSemana) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray sessions = groupClass.getJSONArray("sessoes");
        for (int i = 0; i < sessions.length(); i++) {
            JSONArray dias = sessions.getJSONObject(i).getJSONArray("dias");
            for (int d = 0; d < dias.length(); d++)
                if (String.valueOf(dias.getInt(d)).equals(diaSemana))
                    list.add(sessions.getJSONObject(i));
        }
        return list;
    }

    private JSONObject session(String id) throws JSONException {
        JSONArray classes = seed.getJSONArray("groupClasses");
        for (int i = 0; i < classes.length(); i++) {
            JSONArray sessions = classes.getJSONObject(i).getJSONArray("sessoes");
            for (int s = 0; s < sessions.length(); s++)
                if (String.valueOf(sessions.getJSONObject(s).getInt("idFuncionariosAtividadesGrupo")).equals(id))
                    return sessions.getJSONObject(s);
        }
        return null;
    }

    private List<JSONObject> bookingsOf(String sessionId, String day) {
        return classBookings.computeIfAbsent(sessionId + "|" + day, k -> new ArrayList<>());
    }

    private JSONObject classesOfToday(JSONObject in) throws JSONException {
        String dia = in.optString("dia_semana");
        JSONArray holidays = gym(in).getJSONArray("holidays");
        if (PRINT_CODE.equals(in.optString("numSocio"))) {
            return new JSONObject().put("successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken", "1").put("status", 200)
                    .put("token", newToken()).put("getAllHolidaysInGymWithoutNumSocio", holidays)
                    .put("getAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken", classCards(dia));
        }
        String key = "successGetAllActivitiesOfTodayInGymFilteredWithToken";
        JSONObject m = identify(in);
        if (m == null)
            return new JSONObject().put(key, "0");
        switch (m.getString("estado")) {
            case "inativo":
                return new JSONObject().put(key, "2");
            case "pendente":
                return new JSONObject().put(key, "4");
            case "suspenso":
                return new JSONObject().put(key, "5");
            default:
                break;
        }
        JSONArray cards = classCards(dia);
        if (cards.length() == 0)
            return new JSONObject().put(key, "0").put("title", "Aulas de Grupo").put("message", "Hoje não há aulas de grupo.");
        return new JSONObject().put(key, "1").put("token", newToken()).put("nameOfClient", m.getString("nome"))
                .put("numSocio", m.getString("numSocio")).put("getAllHolidaysInGym", holidays).put("getAllActivitiesOfTodayInGymFilteredWithToken", cards);
    }

    private JSONObject sessionsOfClass(JSONObject in) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray classes = seed.getJSONArray("groupClasses");
        for (int i = 0; i < classes.length(); i++) {
            JSONObject c = classes.getJSONObject(i);
            if (!c.getString("descricao").equals(in.optString("descricao")))
                continue;
            for (JSONObject s : sessionsOn(c, in.optString("dia_semana"))) {
                String id = String.valueOf(s.getInt("idFuncionariosAtividadesGrupo"));
                out.put(new JSONObject().put("idFuncionariosAtividadesGrupo", id).put("hora", s.getString("hora"))
                        .put("professor", s.getString("professor")).put("local", s.getString("local"))
                        .put("numVagasOcupadas", String.valueOf(bookingsOf(id, today()).size())).put("numVagasTotal", String.valueOf(s.getInt("numVagasTotal")))
                        .put("numVagasPreOcupadas", "0").put("numVagasPreOcupadasTotal", String.valueOf(s.getInt("numVagasPreOcupadasTotal")))
                        .put("duracao", s.getString("duracao")));
            }
        }
        return new JSONObject().put("successGetActivitiesOfTodayOfGroupClass", "1").put("getActivitiesOfTodayOfGroupClass", out);
    }

    private JSONObject bookClass(JSONObject in, boolean guest) throws JSONException {
        String key = "successAddReservationOfClientToActivityGroupClasses";
        String numSocio = guest ? GUEST : in.optString("numSocio");
        JSONObject m = guest ? new JSONObject().put("nome", "Sócio Convidado").put("numSocio", GUEST) : member(numSocio);
        JSONObject s = session(in.optString("idFuncionariosAtividadesGrupo"));
        if (m == null || (!guest && !active(m)))
            return new JSONObject().put(key, "3");
        if (s == null)
            return new JSONObject().put(key, "0");
        List<JSONObject> bookings = bookingsOf(in.getString("idFuncionariosAtividadesGrupo"), in.optString("data_atividade", today()));
        for (JSONObject b : bookings)
            if (!guest && b.getString("numSocio").equals(numSocio))
                return booked(key, "2", b);
        if (bookings.size() >= s.getInt("numVagasTotal"))
            return new JSONObject().put(key, "6");
        JSONObject b = new JSONObject().put("numSocio", numSocio).put("nome", m.getString("nome"))
                .put("data_registo", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("numero", String.valueOf(++bookingNumber));
        bookings.add(b);
        return booked(key, "1", b);
    }

    private static JSONObject booked(String key, String code, JSONObject b) throws JSONException {
        return new JSONObject().put(key, code).put("numberOfReservation", b.getString("numero"))
                .put("addReservationOfClientToActivityGroupClasses", new JSONArray().put(new JSONObject().put("nome", b.getString("nome")).put("numSocio", b.getString("numSocio"))));
    }

    private JSONObject classBookingList(JSONObject in) throws JSONException {
        List<JSONObject> bookings = bookingsOf(in.optString("fk_idFuncionariosAtividadesGrupo"), in.optString("dia"));
        if (bookings.isEmpty())
            return new JSONObject().put("successGetDetailsGroupClassFromEmployee", "0");
        JSONArray list = new JSONArray();
        for (JSONObject b : bookings)
            list.put(new JSONObject().put("typereturn", "reservas").put("numSocio", b.getString("numSocio"))
                    .put("data_registo", b.getString("data_registo")).put("nome", b.getString("nome")));
        return new JSONObject().put("successGetDetailsGroupClassFromEmployee", "1").put("getDetailsGroupClassFromEmployee", list);
    }

    // ---------------------------------------------------------------- personal trainers

    private JSONObject staff(String numFuncionario) throws JSONException {
        return find(seed.getJSONArray("staff"), "numFuncionario", numFuncionario);
    }

    private static JSONObject employee(JSONObject s) throws JSONException {
        return new JSONObject().put("numFuncionario", s.getString("numFuncionario")).put("nickname", s.getString("nickname"));
    }

    private JSONObject ptLogin(JSONObject in) throws JSONException {
        JSONObject m = identify(in);
        if (m == null || !active(m) || !m.has("pt"))
            return new JSONObject().put("successGetLoginPt", "0");
        JSONObject pt = m.getJSONObject("pt");
        JSONObject manager = staff(pt.getString("numFuncionario"));
        JSONArray others = new JSONArray();
        JSONArray staff = seed.getJSONArray("staff");
        for (int i = 0; i < staff.length(); i++)
            if (staff.getJSONObject(i).getBoolean("pt") && staff.getJSONObject(i) != manager)
                others.put(employee(staff.getJSONObject(i)));
        JSONArray durations = new JSONArray();
        JSONArray offered = gym(in).getJSONArray("ptDurations");
        for (int i = 0; i < offered.length(); i++)
            durations.put(new JSONObject().put("duracao", offered.getString(i)));
        JSONObject out = new JSONObject().put("token", newToken())
                .put("getUserTablet", new JSONArray().put(new JSONObject().put("nome", m.getString("nome")).put("numSocio", m.getString("numSocio"))))
                .put("getClientManagerTablet", new JSONArray().put(employee(manager)))
                .put("getOtherPtEmployees", others);
        if (!pt.has("pack"))
            return out.put("successGetLoginPt", "1").put("getPtTablet", durations);
        JSONArray left = new JSONArray();
        JSONArray pack = pt.getJSONArray("pack");
        for (int i = 0; i < pack.length(); i++)
            if (pack.getJSONObject(i).getInt("restantes") > 0)
                left.put(new JSONObject().put("idPagamentoSessoes", pack.getJSONObject(i).getString("idPagamentoSessoes"))
                        .put("duracao", pack.getJSONObject(i).getString("duracao")));
        if (left.length() == 0)
            return out.put("successGetLoginPt", "6").put("getPtTablet", durations);
        return out.put("successGetLoginPt", "1").put("getSessionOfUser", left);
    }

    private JSONObject bookPt(JSONObject in, boolean fromPack) throws JSONException {
        String key = "successAddReservationOfPt";
        JSONObject m = member(in.optString("numSocio"));
        JSONObject trainer = staff(in.optString("numFuncionario"));
        if (m == null || trainer == null)
            return new JSONObject().put(key, "0").put("message", "Sócio ou Personal Trainer desconhecido.");
        if (fromPack) {
            JSONObject session = find(m.getJSONObject("pt").optJSONArray("pack"), "idPagamentoSessoes", in.optString("idPagamentoSessoes"));
            if (session == null || session.getInt("restantes") <= 0)
                return new JSONObject().put(key, "0").put("message", "Não tem sessões de PT disponíveis neste pack.");
            session.put("restantes", session.getInt("restantes") - 1);
        }
        ptBookings.add(new JSONObject().put("numSocio", m.getString("numSocio")).put("numFuncionario", trainer.getString("numFuncionario"))
                .put("duracao", in.optString("duracao")).put("idPagamentoSessoes", in.optString("idPagamentoSessoes")));
        return new JSONObject().put(key, "1").put("message", "Sessão de PT de " + in.optString("duracao") + " min reservada com " + trainer.getString("nickname") + ".");
    }

    /** Sessions left in the member's pack, for checks from outside. */
    public synchronized int ptSessionsLeft(String numSocio, String idPagamentoSessoes) throws JSONException {
        JSONObject session = find(member(numSocio).getJSONObject("pt").getJSONArray("pack"), "idPagamentoSessoes", idPagamentoSessoes);
        return session == null ? -1 : session.getInt("restantes");
    }

    // ---------------------------------------------------------------- generic bookings

    private JSONObject bookingType(String id) throws JSONException {
        return find(seed.getJSONArray("bookingTypes"), "idTiposReserva", id);
    }

    private JSONObject genericLogin(JSONObject in) throws JSONException {
        String key = "successLoginGenericReservation";
        JSONObject m = identify(in);
        JSONObject type = bookingType(in.optString("idTiposReserva"));
        if (m == null || !active(m))
            return new JSONObject().put(key, "0").put("message", "Lamentamos, mas este número de sócio não é válido.");
        if (type == null)
            return new JSONObject().put(key, "0").put("message", "Este tipo de reserva não existe.");
        JSONArray employees = new JSONArray();
        JSONArray ids = type.getJSONArray("employees");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject s = staff(ids.getString(i));
            employees.put(new JSONObject().put("numFuncionario", Integer.parseInt(s.getString("numFuncionario"))).put("nickname", s.getString("nickname")));
        }
        JSONArray options = type.getJSONArray("options");
        JSONObject out = new JSONObject().put(key, "1").put("token", newToken()).put("numSocio", m.getString("numSocio"))
                .put("getEmployees", employees).put("getOptions", options);
        if (options.length() == 1 && employees.length() == 0) {
            JSONObject booking = bookGeneric(m.getString("numSocio"), type.getString("idTiposReserva"), String.valueOf(options.getJSONObject(0).getInt("idOpcoesReserva")));
            out.put("successAddGenericReservation", Integer.parseInt(booking.getString("successAddGenericReservation"))).put("message", booking.getString("message"));
        }
        return out;
    }

    private JSONObject bookGeneric(String numSocio, String type, String option) throws JSONException {
        String key = "successAddGenericReservation";
        if (member(numSocio) == null || bookingType(type) == null)
            return new JSONObject().put(key, "0").put("message", "Lamentamos, mas não foi possivel efetuar a reserva.");
        if (!genericBookings.add(numSocio + "|" + type + "|" + option + "|" + today()))
            return new JSONObject().put(key, "0").put("message", "Já tem uma reserva desta opção para hoje.");
        return new JSONObject().put(key, "1").put("message", "Reserva efetuada com sucesso.");
    }

    public synchronized boolean hasGenericBooking(String numSocio, String type, String option) {
        return genericBookings.contains(numSocio + "|" + type + "|" + option + "|" + today());
    }

    /** A holiday of the first gym on that day (yyyy-MM-dd); empty hours close the gym. */
    public synchronized void addHoliday(String dia, String horaAbertura, String horaEncerramento) throws JSONException {
        seed.getJSONArray("gyms").getJSONObject(0).getJSONArray("holidays").put(new JSONObject().put("dia", dia)
                .put("descricao", "Feriado").put("horaAbertura", horaAbertura).put("horaEncerramento", horaEncerramento));
    }

    public synchronized int classBookingCount(String sessionId) {
        return bookingsOf(sessionId, today()).size();
    }

    // ---------------------------------------------------------------- plumbing

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
