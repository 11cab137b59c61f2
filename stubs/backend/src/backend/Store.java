// Stand-in for the app's backend, for local runs and tests: the in-memory store, seeded from seed.json.
package backend;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the stand-in knows: the seed plus what the app has sent. Fields are public so tests
 * can read (and change) them; the HTTP and socket handlers lock on this object.
 */
public class Store {
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Reply of /api-get-version; BuildConfig.VERSION_CODE is 651, so a higher value shows "update". */
    public int versionCode = 651;
    public String supportName = "Support";
    /** Set by BackendServer: the ws:// address the login answers with (WSAddress). */
    public String webSocketUrl = "";
    /** The stand-in's console: outgoing mails and the users' chat messages are printed here. */
    public PrintStream console = System.out;

    // seed data (records in the shapes the app reads, plus a few internal keys)
    public final List<JSONObject> users = new ArrayList<>();     // ID, Username, Password, Name, Email, Role, Customers, UserConfigs, SystemConfigs (the user's own)
    public final List<JSONObject> clients = new ArrayList<>();   // app Client records
    public final List<JSONObject> objects = new ArrayList<>();   // app Object records + CustomerID, WindowCleaning
    public final List<JSONObject> groups = new ArrayList<>();    // ID, Name, Weight, Objects:[ids], Questions:[..]
    public final List<JSONObject> tags = new ArrayList<>();      // TagID, Action, CustomerID, ObjectID, ...
    public final List<JSONObject> news = new ArrayList<>();
    public final List<JSONObject> surveys = new ArrayList<>();   // ID, CustomerID, Name, Results:[{Date, Score}]
    public final List<JSONObject> datePeriods = new ArrayList<>(); // CustomerID, ID, Name, BeginDate, EndDate
    public JSONArray systemConfigs = new JSONArray();
    public JSONArray taskFieldGroups = new JSONArray();           // [{Group, HiddenGroup, Fields:[TaskField]}]
    public JSONArray subLocationCafs = new JSONArray();           // [{ID: floor id, Cafs:[CAF]}]

    // seeded and received
    public final List<JSONObject> audits = new ArrayList<>();    // see Api.createAudit for the keys
    public final List<JSONObject> tasks = new ArrayList<>();     // app Task keys + StatusCode, Values, CreatedBy
    public final List<JSONObject> activityResults = new ArrayList<>(); // start/end tag activities
    public final List<StoredFile> images = new ArrayList<>();    // every uploaded file
    public final Map<String, StoredFile> files = new LinkedHashMap<>(); // URL path -> file (GET)

    // received as sent
    public final List<JSONObject> tagRegistrations = new ArrayList<>();
    public final List<JSONObject> taskListResults = new ArrayList<>();
    public final List<JSONObject> binScans = new ArrayList<>();
    public final List<JSONObject> binWeights = new ArrayList<>();
    public final List<JSONObject> cafScans = new ArrayList<>();
    public final List<JSONObject> taskChanges = new ArrayList<>();
    public final List<JSONObject> supportTickets = new ArrayList<>();
    public final List<JSONObject> errorReports = new ArrayList<>();
    public final List<JSONObject> beaconScans = new ArrayList<>();
    public final List<JSONObject> chats = new ArrayList<>();           // ChatID, UserID
    public final List<JSONObject> chatMessages = new ArrayList<>();    // ID, ChatID, UserID, Text, FromName, Date
    public final Map<Integer, String> resetCodes = new HashMap<>();    // user id -> code of the forgotten-password mail
    public final Map<String, Integer> tokens = new HashMap<>();        // JWT -> user id
    public final Map<Integer, Integer> lastObjectOfUser = new HashMap<>(); // user id -> object of the last group request
    public String lastUpdated = LocalDateTime.now().format(DATE);       // LastUpdated of /api-customer-objects

    private int nextId = 9000;
    private final SecureRandom random = new SecureRandom();

    public static class StoredFile {
        public int id, ownerId;
        public String kind, fileName, path;  // kind: audit, task, bin, caf
        public JSONObject fields;
        public byte[] bytes;
    }

    public static Store load(String seedPath) throws Exception {
        Store s = new Store();
        s.seed(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        return s;
    }

    public synchronized int newId() { return ++nextId; }

    public String newCode(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    public String newToken() { return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()); }

    void seed(JSONObject j) throws JSONException {
        versionCode = j.optInt("VersionCode", versionCode);
        supportName = j.optString("SupportName", supportName);
        addAll(users, j.optJSONArray("Users"));
        addAll(clients, j.optJSONArray("Clients"));
        addAll(objects, j.optJSONArray("Objects"));
        addAll(groups, j.optJSONArray("QuestionGroups"));
        addAll(tags, j.optJSONArray("Tags"));
        addAll(news, j.optJSONArray("News"));
        addAll(datePeriods, j.optJSONArray("DatePeriods"));
        if (j.has("SystemConfigs")) systemConfigs = j.getJSONArray("SystemConfigs");
        if (j.has("TaskFields")) taskFieldGroups = j.getJSONArray("TaskFields");
        if (j.has("SublocationCafs")) subLocationCafs = j.getJSONArray("SublocationCafs");
        LocalDateTime now = LocalDateTime.now().withHour(10).withMinute(0).withSecond(0).withNano(0);
        for (JSONObject sv : list(j.optJSONArray("Surveys"))) {
            JSONArray res = new JSONArray();
            for (JSONObject r : list(sv.optJSONArray("Results")))
                res.put(new JSONObject().put("Date", now.minusDays(r.optInt("DaysAgo")).format(DATE)).put("Score", r.getInt("Score")));
            sv.put("Results", res);
            surveys.add(sv);
        }
        for (JSONObject r : list(j.optJSONArray("ActivityResults"))) {
            r.put("Start", LocalDateTime.now().minusHours(r.optInt("HoursAgo", 1)).format(DATE));
            r.remove("HoursAgo");
            activityResults.add(r);
        }
        for (JSONObject t : list(j.optJSONArray("Tasks"))) {
            t.put("CreatedDate", now.minusDays(t.optInt("DaysAgo", 1)).format(DATE));
            t.remove("DaysAgo");
            tasks.add(t);
            nextId = Math.max(nextId, t.getInt("ID"));
        }
        for (JSONObject a : list(j.optJSONArray("Audits"))) {
            LocalDateTime d = now.minusDays(a.optInt("DaysAgo"));
            JSONObject obj = object(a.getInt("ObjectID"));
            JSONArray answers = new JSONArray();
            JSONObject codes = a.optJSONObject("Codes"), comments = a.optJSONObject("Comments");
            JSONObject reds = a.optJSONObject("RedSelects");  // answer -> its red selection (EpsomRedSelect)
            if (codes != null) for (Iterator<String> it = codes.keys(); it.hasNext(); ) {
                String q = it.next();
                JSONObject ans = new JSONObject().put("QuestionID", Integer.parseInt(q)).put("Code", codes.getInt(q));
                JSONObject g = groupOfQuestion(Integer.parseInt(q));
                if (g != null) ans.put("QuestionGroupID", g.getInt("ID"));
                if (comments != null && comments.has(q)) ans.put("Comment", comments.getString(q));
                if (reds != null && reds.has(q)) ans.put("EpsomRedSelect", reds.getString(q));
                answers.put(ans);
            }
            JSONObject u = user(a.getInt("UserID"));
            JSONObject rec = new JSONObject().put("ID", newId()).put("ObjectID", obj.getInt("ID"))
                    .put("CustomerID", obj.getInt("CustomerID")).put("UserID", u.getInt("ID")).put("Username", u.getString("Name"))
                    .put("Date", d.format(DATE)).put("StartTime", d.minusMinutes(40).format(DATE)).put("EndTime", d.format(DATE))
                    .put("IsJoint", a.optInt("IsJoint")).put("Text", a.optString("Note")).put("Answers", answers)
                    .put("RequestID", 0).put("Fields", new JSONObject());
            for (String k : new String[]{"MultiTargetID", "AuditAreaID", "CustomAuditLocationID", "AccompaniedBy"})
                if (a.has(k)) rec.put(k, a.get(k));
            rec.put("Score", score(rec));
            audits.add(rec);
        }
        audits.sort((x, y) -> x.optString("Date").compareTo(y.optString("Date")));
    }

    static void addAll(List<JSONObject> to, JSONArray from) throws JSONException {
        to.addAll(list(from));
    }

    public static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    public static JSONObject find(List<JSONObject> l, String key, Object val) {
        for (JSONObject o : l) if (String.valueOf(o.opt(key)).equals(String.valueOf(val))) return o;
        return null;
    }

    // look-ups

    public JSONObject user(int id) { return find(users, "ID", id); }
    public JSONObject client(int id) { return find(clients, "ID", id); }
    public JSONObject object(int id) { return find(objects, "ID", id); }
    public JSONObject audit(int id) { return find(audits, "ID", id); }
    public JSONObject task(int id) { return find(tasks, "ID", id); }
    public JSONObject tag(String id) { return find(tags, "TagID", id); }

    public JSONObject userByLogin(String login) {
        if (login == null) return null;
        for (JSONObject u : users)
            if (u.optString("Username").equalsIgnoreCase(login.trim()) || u.optString("Email").equalsIgnoreCase(login.trim())) return u;
        return null;
    }

    public String userName(int id) { JSONObject u = user(id); return u == null ? "" : u.optString("Name"); }

    public List<JSONObject> clientsOf(JSONObject user) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray ids = user.optJSONArray("Customers");
        for (int i = 0; ids != null && i < ids.length(); i++) if (client(ids.optInt(i)) != null) l.add(client(ids.optInt(i)));
        return l;
    }

    public List<JSONObject> usersOf(int clientId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject u : users) {
            JSONArray ids = u.optJSONArray("Customers");
            for (int i = 0; ids != null && i < ids.length(); i++) if (ids.optInt(i) == clientId) l.add(u);
        }
        return l;
    }

    public List<JSONObject> objectsOf(int clientId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : objects) if (o.optInt("CustomerID") == clientId) l.add(o);
        return l;
    }

    public List<JSONObject> groupsOf(int objectId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject g : groups) {
            JSONArray ids = g.optJSONArray("Objects");
            for (int i = 0; ids != null && i < ids.length(); i++) if (ids.optInt(i) == objectId) { l.add(g); break; }
        }
        return l;
    }

    public JSONObject group(int id) { return find(groups, "ID", id); }

    public JSONObject groupOfQuestion(int qid) {
        for (JSONObject g : groups) if (find(list(g.optJSONArray("Questions")), "ID", qid) != null) return g;
        return null;
    }

    public JSONObject question(int qid) {
        JSONObject g = groupOfQuestion(qid);
        return g == null ? null : find(list(g.optJSONArray("Questions")), "ID", qid);
    }

    public List<JSONObject> auditsOf(int clientId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : audits) if (a.optInt("CustomerID") == clientId) l.add(a);
        return l;
    }

    public static LocalDateTime date(JSONObject a, String key) {
        try { return LocalDateTime.parse(a.optString(key), DATE); } catch (Exception e) { return LocalDateTime.now(); }
    }

    public String locationName(JSONObject obj, int locationId) {
        for (JSONObject l : list(obj.optJSONArray("Locations"))) if (l.optInt("ID") == locationId) return l.optString("Value");
        return "";
    }

    // scoring: answer codes run 1..N (N includes N/A); a higher code is a better answer

    /** Answer count per answer type 1..24 (ObjectInfo.GetAnswersNumber), N/A is the last code; type 19 (SCALE_0_10_noNA) has none (GetNAAnswerNumber). */
    static final int[] ANSWERS = {0, 3, 6, 11, 4, 5, 6, 6, 4, 7, 4, 0, 16, 21, 4, 4, 5, 3, 4, 11, 4, 3, 11, 3, 5};

    public static int answerCount(int type) { return type >= 1 && type <= 24 ? ANSWERS[type] : 3; }

    public static boolean isText(int type) { return type == 11; }

    public static boolean isNA(int type, int code) { return code <= 0 || code >= answerCount(type) && type != 19; }

    public static double value(int type, int code) {
        if (isNA(type, code)) return 0;
        if (type == 10) return answerCount(type) - 1 - code;        // reversed colour box
        if (type == 14) return 2 * code - 1;                         // 1, 3, 5
        if (type == 16) return code == 4 ? 4 : code - 1;             // 0, 1, 2, 4
        return code - 1;
    }

    public static double max(int type) {
        double m = 0;
        for (int c = 1; c <= answerCount(type); c++) if (!isNA(type, c)) m = Math.max(m, value(type, c));
        return m;
    }

    public int answerType(JSONObject question, JSONObject obj) {
        int t = question.optInt("AnswerTypeID", 0);
        if (t == 0) t = obj.optInt("AnswerType", 1);
        return t < 1 || t > 24 ? 1 : t;
    }

    /** Answers of an audit that carry a score: [question, group, value, max]. */
    public List<Object[]> scoredAnswers(JSONObject audit) {
        List<Object[]> l = new ArrayList<>();
        JSONObject obj = object(audit.optInt("ObjectID"));
        for (JSONObject ans : list(audit.optJSONArray("Answers"))) {
            JSONObject q = question(ans.optInt("QuestionID"));
            if (q == null || obj == null) continue;
            int type = answerType(q, obj), code = ans.optInt("Code");
            if (isText(type) || isNA(type, code) || max(type) <= 0) continue;
            l.add(new Object[]{q, groupOfQuestion(q.optInt("ID")), value(type, code), max(type), ans});
        }
        return l;
    }

    /** A failed answer scores below half of the question's maximum. */
    public static boolean failed(Object[] scored) { return (double) scored[2] * 2 < (double) scored[3]; }

    /** Weighted percentage of the scored answers (group Weight, default 1); 0 when nothing is scored. */
    public double score(JSONObject audit) {
        double got = 0, max = 0;
        for (Object[] s : scoredAnswers(audit)) {
            double w = ((JSONObject) s[1]).optDouble("Weight", 1);
            if (Double.isNaN(w)) w = 1;
            got += (double) s[2] * w;
            max += (double) s[3] * w;
        }
        return max == 0 ? 0 : Math.round(got / max * 10000) / 100.0;
    }

    public double groupScore(JSONObject audit, int groupId) {
        double got = 0, max = 0;
        for (Object[] s : scoredAnswers(audit))
            if (((JSONObject) s[1]).optInt("ID") == groupId) { got += (double) s[2]; max += (double) s[3]; }
        return max == 0 ? -1 : Math.round(got / max * 10000) / 100.0;
    }

    public boolean auditFailed(JSONObject audit) {
        JSONObject c = client(audit.optInt("CustomerID"));
        return audit.optDouble("Score", 0) < (c == null ? 75 : c.optInt("RedOver", 75));
    }
}
