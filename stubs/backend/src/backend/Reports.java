// Stand-in for the app's backend, for local runs and tests: dashboard reports, computed from the stored audits.
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every report reads the global filters (Month, Year, DatePeriodID, JointFilter, CityFilter, ObjectType,
 * Region, MultiTargetID, BeginDate/EndDate, auditor/manager filters). Month reports use the chosen
 * month, year reports the twelve months of the chosen year.
 */
public class Reports {
    final Store s;

    Reports(Store s) { this.s = s; }

    /** Reports of the year (true) or the month (false) that answer "no data" (Error 1) when no audit is selected. */
    static final Map<String, Boolean> AUDIT_REPORTS = Map.of("/api-number-of-audits", true, "/api-average-audits-score", true,
            "/api-customer-attributes", true, "/api-customer-attributes-by-months", true, "/api-failed-audits-count", false,
            "/api-top-five-failtures", false, "/api-month-average-audits-score", false);

    JSONObject handle(String path, Multipart f) throws JSONException {
        if (AUDIT_REPORTS.containsKey(path) && select(f, !AUDIT_REPORTS.get(path)).isEmpty())
            return Api.err(1, "No data.");
        switch (path) {
            case "/api-number-of-audits": return Api.ok(numberOfAudits(f));
            case "/api-average-audits-score": return Api.ok(averageScores(f));
            case "/api-failed-audits-count": return Api.ok(new JSONObject().put("Value", failedAudits(f).size()));
            case "/api-top-five-failtures": return Api.ok(topFailures(select(f, true), 5, "Percent"));
            case "/api-customer-attributes": return Api.ok(groupAttributes(f));
            case "/api-customer-attributes-by-months": return Api.ok(countByMonth(f));
            case "/api-month-average-audits-score": return Api.ok(averagePerLocation(f));
            case "/customer-survey-count-by-months": return Api.ok(new JSONArray().put(surveyMonths(f, -1, "Count")));
            case "/customer-survey-avg-results-by-months": return Api.ok(new JSONArray().put(surveyMonths(f, -1, "Avg")));
            case "/api-get-all-survey-results": {
                int id = f.getInt("SelectedSurvey", -1);
                return Api.ok(new JSONObject().put("Count", surveyMonths(f, id, "Count")).put("Avg", surveyMonths(f, id, "Avg")));
            }
            case "/api-survey-detailed-results": return Api.ok(surveyDetails(f));
            case "/api-get-loyds-nps-survey-data": return Api.ok(npsTables(f));
            case "/api-get-recycle-bin-scans": return Api.ok(binScans(f));
            case "/api-subdash-questions-results": return Api.ok(questionResults(f));
            case "/api-custom-average-per-location-location": return Api.ok(locationAverage(f));
            case "/api-comments-dash": return Api.ok(commentsDash(f));
            case "/api-number-of-audits-all-objects": return Api.ok(perObject(f, "count"));
            case "/api-average-of-audits-all-objects": return Api.ok(perObject(f, "score"));
            case "/api-average_score_by_weeks_all_objects": return Api.ok(weeks(f));
            case "/api-failed-audit-questions-table": return Api.ok(failedQuestions(f));
            case "/api-consecutive-question-fails-table": return Api.ok(consecutiveFails(f));
            case "/api-management-review": return Api.ok(managementReview(f));
            case "/api-not-completed": return Api.ok(notCompleted(f));
            case "/api-audit-performance-dash": return Api.ok(performanceDash(f));
            // filter look-ups
            case "/api-dashboard-roms": return Api.ok(users(f, "User"));
            case "/api-dashboard-managers": return Api.ok(users(f, "user"));
            case "/api-get-customer-regions": {
                Set<String> cities = new LinkedHashSet<>();
                for (JSONObject o : s.objectsOf(f.getInt("CustomerID", -1))) cities.add(o.optString("City"));
                return Api.ok(new JSONArray(cities));
            }
            case "/api-dashboard-rom-locations": return Api.ok(auditedObjects(f.getInt("CustomerID", -1), f.getInt("RomID", -1)));
            case "/api-dashboard-manager-locations": return Api.ok(auditedObjects(f.getInt("CustomerID", -1), f.getInt("UserID", -1)));
            case "/api-get-object-questions": {
                JSONArray out = new JSONArray();
                for (JSONObject g : s.groupsOf(f.getInt("ObjectID", -1)))
                    for (JSONObject q : Store.list(g.optJSONArray("Questions")))
                        out.put(new JSONObject().put("ID", "" + q.getInt("ID")).put("Text", q.getString("Text")).put("QuestionGroupID", "" + g.getInt("ID")));
                return Api.ok(out);
            }
            case "/api-get-customer-survey-names": {
                JSONArray out = new JSONArray();
                for (JSONObject sv : s.surveys)
                    if (sv.optInt("CustomerID") == f.getInt("CustomerID", -1)) out.put(new JSONObject().put("ID", "" + sv.getInt("ID")).put("Name", sv.getString("Name")));
                return Api.ok(out);
            }
            case "/api-get-customer-date-periods": {
                JSONArray out = new JSONArray();
                for (JSONObject p : s.datePeriods)
                    if (p.optInt("CustomerID") == f.getInt("CustomerID", -1))
                        out.put(new JSONObject().put("ID", p.getInt("ID")).put("Name", p.getString("Name")).put("BeginDate", p.getString("BeginDate")).put("EndDate", p.getString("EndDate")));
                return Api.ok(out);
            }
        }
        return null;
    }

    // selection

    static int year(Multipart f) { return f.getInt("Year", LocalDate.now().getYear()); }

    static int month(Multipart f) { return f.getInt("Month", LocalDate.now().getMonthValue()); }

    /** [from, to] of the request: a date period, the month, or the year; BeginDate/EndDate narrow it. */
    LocalDate[] range(Multipart f, boolean byMonth) {
        LocalDate from = byMonth ? LocalDate.of(year(f), month(f), 1) : LocalDate.of(year(f), 1, 1);
        LocalDate to = byMonth ? from.plusMonths(1).minusDays(1) : LocalDate.of(year(f), 12, 31);
        JSONObject p = Store.find(s.datePeriods, "ID", f.getInt("DatePeriodID", Integer.MIN_VALUE));
        try {
            if (p != null) { from = LocalDate.parse(p.getString("BeginDate")); to = LocalDate.parse(p.getString("EndDate")); }
            if (f.has("BeginDate")) from = LocalDate.parse(f.get("BeginDate"));
            if (f.has("EndDate")) to = LocalDate.parse(f.get("EndDate"));
        } catch (Exception e) { }
        return new LocalDate[]{from, to};
    }

    boolean matches(JSONObject a, Multipart f, LocalDate[] r) { return matches(a, f, r, true); }

    /** withJoint false leaves JointFilter out (drill-downs send a bar's series there). */
    boolean matches(JSONObject a, Multipart f, LocalDate[] r, boolean withJoint) {
        LocalDate d = Store.date(a, "Date").toLocalDate();
        if (d.isBefore(r[0]) || d.isAfter(r[1])) return false;
        JSONObject obj = s.object(a.optInt("ObjectID"));
        if (obj == null) return false;
        int joint = f.getInt("JointFilter", -1);
        if (withJoint && joint != -1 && a.optInt("IsJoint") != joint) return false;
        if (f.has("CityFilter") && !obj.optString("City").equals(f.get("CityFilter"))) return false;
        if (f.has("Region") && !obj.optString("City").equals(f.get("Region"))) return false;
        if (f.has("ObjectType") && !type(obj).equals(f.get("ObjectType"))) return false;
        if (f.has("TypeFilter") && !type(obj).equals(f.get("TypeFilter"))) return false;
        if (f.has("MultiTargetID") && a.optInt("MultiTargetID") != f.getInt("MultiTargetID", 0)) return false;
        for (String k : new String[]{"auditorFilter", "ManagerFilter"})
            if (f.has(k) && a.optInt("UserID") != f.getInt(k, 0)) return false;
        for (String k : new String[]{"auditorLocationFilter", "ManagerLocationsFilter"})
            if (f.has(k) && a.optInt("ObjectID") != f.getInt(k, 0)) return false;
        return true;
    }

    List<JSONObject> select(Multipart f, boolean byMonth) {
        LocalDate[] r = range(f, byMonth);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : s.auditsOf(f.getInt("CustomerID", -1))) if (matches(a, f, r)) l.add(a);
        return l;
    }

    List<JSONObject> failedAudits(Multipart f) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : select(f, true)) if (s.auditFailed(a)) l.add(a);
        return l;
    }

    /** The audits behind a bar of report 1: its JointFilter is the bar's series (0 self, 1 joint, 2 client, 4 failed). */
    List<JSONObject> auditsByBar(Multipart f) {
        int bar = f.getInt("JointFilter", -1);
        List<JSONObject> l = new ArrayList<>();
        LocalDate[] r = range(f, true);
        for (JSONObject a : s.auditsOf(f.getInt("CustomerID", -1)))
            if (matches(a, f, r, false) && (bar == -1 || (bar == 4 ? s.auditFailed(a) : series(a.optInt("IsJoint")) == bar))) l.add(a);
        return l;
    }

    /** The series of report 1 an audit counts in: 0 self, 2 client, 1 joint (every other audit type). */
    static int series(int isJoint) { return isJoint == 0 || isJoint == 2 ? isJoint : 1; }

    static String type(JSONObject obj) { return obj.optString("Type", "Site"); }

    List<String> types(int clientId) {
        Set<String> t = new LinkedHashSet<>();
        for (JSONObject o : s.objectsOf(clientId)) t.add(type(o));
        return new ArrayList<>(t);
    }

    static int monthOf(JSONObject a) { return Store.date(a, "Date").getMonthValue(); }

    static double avg(List<Double> l) {
        double sum = 0;
        for (double d : l) sum += d;
        return l.isEmpty() ? 0 : Math.round(sum / l.size() * 100) / 100.0;
    }

    static List<Double> scores(List<JSONObject> audits) {
        List<Double> l = new ArrayList<>();
        for (JSONObject a : audits) l.add(a.optDouble("Score", 0));
        return l;
    }

    static List<JSONObject> inMonth(List<JSONObject> audits, int m) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : audits) if (monthOf(a) == m) l.add(a);
        return l;
    }

    // reports 1 to 9000

    JSONArray numberOfAudits(Multipart f) throws JSONException {
        List<JSONObject> year = select(f, false);
        JSONArray out = new JSONArray();
        for (String t : types(f.getInt("CustomerID", -1))) {
            JSONArray data = new JSONArray();
            for (int m = 1; m <= 12; m++) {
                int[] n = new int[4];
                for (JSONObject a : inMonth(year, m)) {
                    if (!type(s.object(a.getInt("ObjectID"))).equals(t)) continue;
                    int j = a.optInt("IsJoint");
                    n[j == 0 ? 0 : j == 2 ? 2 : 1]++;
                    if (s.auditFailed(a)) n[3]++;
                }
                JSONObject row = new JSONObject().put("Month", m).put("SelfCount", n[0]).put("JointCount", n[1]).put("ClientCount", n[2]).put("FailedCount", n[3]);
                if (!LocalDate.of(year(f), m, 1).isAfter(LocalDate.now()))
                    row.put("NotCompletedAudits", notAudited(f.getInt("CustomerID", -1), t, inMonth(year, m)).size());
                data.put(row);
            }
            out.put(new JSONObject().put("Type", t).put("ObjectData", data));
        }
        return out;
    }

    JSONArray averageScores(Multipart f) throws JSONException {
        List<JSONObject> year = select(f, false);
        JSONObject c = s.client(f.getInt("CustomerID", -1));
        JSONArray out = new JSONArray();
        for (String t : types(f.getInt("CustomerID", -1))) {
            JSONArray data = new JSONArray();
            for (int m = 1; m <= 12; m++) {
                List<Double> sc = new ArrayList<>();
                for (JSONObject a : inMonth(year, m)) if (type(s.object(a.getInt("ObjectID"))).equals(t)) sc.add(a.optDouble("Score"));
                data.put(new JSONObject().put("Month", m).put("Value", avg(sc)).put("Target", c == null ? 0 : c.optInt("Target")));
            }
            out.put(new JSONObject().put("Type", t).put("ObjectData", data));
        }
        return out;
    }

    /** Questions failed most often in the audits, as [{Question, <key>: failed % of answers}]; also used by the review. */
    JSONArray topFailures(List<JSONObject> audits, int top, String key) throws JSONException {
        Map<String, int[]> counts = new LinkedHashMap<>();
        for (JSONObject a : audits)
            for (Object[] sc : s.scoredAnswers(a)) {
                int[] n = counts.computeIfAbsent(((JSONObject) sc[0]).getString("Text"), k -> new int[2]);
                n[0]++;
                if (Store.failed(sc)) n[1]++;
            }
        List<Map.Entry<String, int[]>> l = new ArrayList<>(counts.entrySet());
        l.removeIf(e -> e.getValue()[1] == 0);
        l.sort((x, y) -> Double.compare((double) y.getValue()[1] / y.getValue()[0], (double) x.getValue()[1] / x.getValue()[0]));
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(top, l.size()); i++)
            out.put(new JSONObject().put("Question", l.get(i).getKey()).put(key, Math.round(100.0 * l.get(i).getValue()[1] / l.get(i).getValue()[0])));
        return out;
    }

    JSONObject groupAttributes(Multipart f) throws JSONException {
        List<JSONObject> year = select(f, false);
        Map<Integer, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject o : s.objectsOf(f.getInt("CustomerID", -1)))
            for (JSONObject g : s.groupsOf(o.getInt("ID"))) groups.put(g.getInt("ID"), g);
        JSONArray attrs = new JSONArray();
        for (JSONObject g : groups.values()) {
            JSONObject values = new JSONObject();
            for (int m = 1; m <= 12; m++) {
                List<Double> sc = new ArrayList<>();
                for (JSONObject a : inMonth(year, m)) {
                    double v = s.groupScore(a, g.getInt("ID"));
                    if (v >= 0) sc.add(v);
                }
                values.put("" + m, (int) Math.round(avg(sc)));
            }
            attrs.put(new JSONObject().put("Name", g.getString("Name")).put("AttributeValues", values));
        }
        return new JSONObject().put("Attributes", attrs);
    }

    JSONObject countByMonth(Multipart f) throws JSONException {
        List<JSONObject> year = select(f, false);
        JSONObject out = new JSONObject();
        for (int m = 1; m <= 12; m++) out.put("" + m, inMonth(year, m).size());
        return out;
    }

    JSONArray averagePerLocation(Multipart f) throws JSONException {
        JSONObject c = s.client(f.getInt("CustomerID", -1));
        List<JSONObject> month = select(f, true);
        JSONArray out = new JSONArray();
        for (JSONObject o : s.objectsOf(f.getInt("CustomerID", -1))) {
            List<Double> sc = new ArrayList<>();
            for (JSONObject a : month) if (a.getInt("ObjectID") == o.getInt("ID")) sc.add(a.optDouble("Score"));
            if (!sc.isEmpty())
                out.put(new JSONObject().put("Type", o.getString("Name")).put("Value", avg(sc))
                        .put("YellowOver", c.optInt("YellowOver", 85)).put("RedOver", c.optInt("RedOver", 75)));
        }
        return out;
    }

    // surveys (scores 0..10)

    List<JSONObject> surveyResults(Multipart f, int surveyId) {
        List<JSONObject> l = new ArrayList<>();
        LocalDate[] r = range(f, false);
        for (JSONObject sv : s.surveys)
            if (sv.optInt("CustomerID") == f.getInt("CustomerID", -1) && (surveyId == -1 || sv.optInt("ID") == surveyId))
                for (JSONObject res : Store.list(sv.optJSONArray("Results"))) {
                    LocalDate d = Store.date(res, "Date").toLocalDate();
                    if (!d.isBefore(r[0]) && !d.isAfter(r[1])) l.add(res);
                }
        return l;
    }

    JSONArray surveyMonths(Multipart f, int surveyId, String key) throws JSONException {
        List<JSONObject> res = surveyResults(f, surveyId);
        JSONArray out = new JSONArray();
        for (int m = 1; m <= 12; m++) {
            List<Double> sc = new ArrayList<>();
            for (JSONObject r : res) if (monthOf(r) == m) sc.add(r.optDouble("Score"));
            out.put(new JSONObject().put("Month", m).put(key, key.equals("Count") ? (Number) sc.size() : avg(sc)));
        }
        return out;
    }

    JSONArray surveyDetails(Multipart f) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject sv : s.surveys)
            if (sv.optInt("CustomerID") == f.getInt("CustomerID", -1)) {
                JSONArray months = surveyMonths(f, sv.getInt("ID"), "Avg"), values = new JSONArray();
                for (int i = 0; i < months.length(); i++) values.put(months.getJSONObject(i).getDouble("Avg"));
                out.put(new JSONObject().put("Name", sv.getString("Name")).put("Values", values));
            }
        return out;
    }

    JSONArray npsTables(Multipart f) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject sv : s.surveys) {
            if (sv.optInt("CustomerID") != f.getInt("CustomerID", -1)) continue;
            List<JSONObject> res = surveyResults(f, sv.getInt("ID"));
            int[] n = new int[11];
            for (JSONObject r : res) n[Math.max(0, Math.min(10, r.optInt("Score")))]++;
            int total = res.size(), promoters = n[9] + n[10], detractors = 0;
            for (int i = 0; i <= 6; i++) detractors += n[i];
            JSONArray rows = new JSONArray();
            for (int sc = 10; sc >= 0; sc--)
                rows.put(new JSONObject().put("Score", sc).put("Frequency", n[sc]).put("%", total == 0 ? 0 : Math.round(100.0 * n[sc] / total))
                        .put("% Band", sc >= 9 ? "Promoter" : sc >= 7 ? "Passive" : "Detractor"));
            rows.put(new JSONObject().put("Frequency", total).put("%", total == 0 ? 0 : 100).put("% Band", "")
                    .put("NPS", total == 0 ? 0 : Math.round(100.0 * (promoters - detractors) / total)));
            out.put(new JSONObject().put("Name", sv.getString("Name")).put("Data", rows));
        }
        return out;
    }

    // other reports

    JSONArray binScans(Multipart f) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject b : s.binScans) if (b.optString("Date").startsWith(f.get("Date", LocalDate.now().toString()))) out.put(b);
        return out;
    }

    JSONObject questionResults(Multipart f) throws JSONException {
        int qid = f.getInt("QuestionID", -1), from = f.getInt("FromMonth", 1), to = f.getInt("ToMonth", 12);
        JSONArray res = new JSONArray();
        for (JSONObject a : select(f, false)) {
            if (monthOf(a) < from || monthOf(a) > to) continue;
            for (Object[] sc : s.scoredAnswers(a))
                if (((JSONObject) sc[0]).getInt("ID") == qid)
                    res.put(new JSONObject().put("Date", a.getString("Date").substring(0, 10))
                            .put("Value", "" + Math.round(100 * (double) sc[2] / (double) sc[3])));
        }
        return res.length() == 0 ? new JSONObject() : new JSONObject().put("Results", res);
    }

    double locationAverage(Multipart f) throws JSONException {
        JSONObject c = s.client(f.getInt("CustomerID", -1));
        String label = null;
        for (JSONObject cfg : Store.list(c == null ? null : c.optJSONArray("Config")))
            if (cfg.optString("key").equals("custom-average-per-location-location-dash")) {
                JSONArray opts = cfg.getJSONObject("data").getJSONArray("Options");
                int i = f.getInt("CustomAveragePerLocationLocationFilter", -1);
                if (i >= 0 && i < opts.length()) label = opts.getJSONObject(i).getString("Label");
            }
        List<Double> sc = new ArrayList<>();
        for (JSONObject a : select(f, true))
            if (label == null || label.equalsIgnoreCase(s.locationName(s.object(a.getInt("ObjectID")), a.optInt("CustomAuditLocationID"))))
                sc.add(a.optDouble("Score"));
        return avg(sc);
    }

    JSONObject commentsDash(Multipart f) throws JSONException {
        int cid = f.getInt("CustomerID", -1);
        JSONArray table = new JSONArray();
        for (JSONObject a : select(f, true))
            for (JSONObject ans : Store.list(a.optJSONArray("Answers"))) {
                JSONObject q = s.question(ans.optInt("QuestionID"));
                if (q != null && !ans.optString("Comment").isEmpty())
                    table.put(new JSONObject().put("ID", "" + a.getInt("ID")).put("Date", a.getString("Date"))
                            .put("Name", s.object(a.getInt("ObjectID")).getString("Name")).put("Question", q.getString("Text")).put("Comment", ans.getString("Comment")));
            }
        Map<Integer, String> groups = new LinkedHashMap<>();
        for (JSONObject o : s.objectsOf(cid)) for (JSONObject g : s.groupsOf(o.getInt("ID"))) groups.put(g.getInt("ID"), g.getString("Name"));
        JSONArray nonConf = new JSONArray();
        List<JSONObject> year = select(f, false);
        for (JSONObject o : s.objectsOf(cid)) {
            JSONArray values = new JSONArray();
            for (int gid : groups.keySet()) {
                int n = 0;
                for (JSONObject a : year)
                    if (a.getInt("ObjectID") == o.getInt("ID"))
                        for (Object[] sc : s.scoredAnswers(a)) if (((JSONObject) sc[1]).getInt("ID") == gid && Store.failed(sc)) n++;
                values.put(n);
            }
            nonConf.put(new JSONObject().put("Name", o.getString("Name")).put("Values", values));
        }
        JSONArray averages = new JSONArray();
        for (int m = 1; m <= 12; m++) averages.put(avg(scores(inMonth(year, m))));
        return new JSONObject().put("ParliamentTable", table).put("NonConformancesLables", new JSONArray(groups.values()))
                .put("NonConformances", nonConf).put("AverageScores", averages);
    }

    JSONArray perObject(Multipart f, String key) throws JSONException {
        List<JSONObject> year = select(f, false);
        JSONArray out = new JSONArray();
        for (JSONObject o : s.objectsOf(f.getInt("CustomerID", -1))) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject a : year) if (a.getInt("ObjectID") == o.getInt("ID")) l.add(a);
            out.put(new JSONObject().put("Name", o.getString("Name")).put(key, key.equals("count") ? l.size() : (int) Math.round(avg(scores(l)))));
        }
        return out;
    }

    static String jointName(int j) { return j == 0 ? "Self" : j == 1 ? "Joint" : j == 2 ? "Client" : j == 5 ? "Planned joint" : "Type " + j; }

    JSONObject weeks(Multipart f) throws JSONException {
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        int n = 6;
        JSONArray dates = new JSONArray();
        for (int j = 0; j < n; j++) dates.put(monday.minusWeeks(n - 1 - j).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        List<JSONObject> year = select(f, false);
        JSONArray data = new JSONArray();
        for (JSONObject o : s.objectsOf(f.getInt("CustomerID", -1))) {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject a : s.auditsOf(o.getInt("CustomerID"))) if (a.getInt("ObjectID") == o.getInt("ID")) mine.add(a);
            List<JSONObject> ytd = new ArrayList<>(mine);
            ytd.retainAll(year);
            JSONArray cells = new JSONArray();
            for (int j = 0; j < n; j++) {
                LocalDate from = monday.minusWeeks(n - 1 - j);
                List<JSONObject> wk = new ArrayList<>();
                for (JSONObject a : mine) {
                    LocalDate d = Store.date(a, "Date").toLocalDate();
                    if (!d.isBefore(from) && d.isBefore(from.plusWeeks(1))) wk.add(a);
                }
                cells.put(new JSONObject().put("Index", 2 * j).put("Score", wk.isEmpty() ? "N/A" : String.format("%.2f", avg(scores(wk))))
                        .put("Type", wk.isEmpty() ? "N/A" : jointName(wk.get(wk.size() - 1).optInt("IsJoint"))));
            }
            data.put(new JSONObject().put("Name", o.getString("Name")).put("YTD", avg(scores(ytd))).put("TableData", cells));
        }
        return new JSONObject().put("Dates", dates).put("Data", data);
    }

    JSONArray failedQuestions(Multipart f) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject a : select(f, true))
            for (Object[] sc : s.scoredAnswers(a))
                if (Store.failed(sc))
                    out.put(new JSONObject().put("ID", a.getInt("ID")).put("Date", a.getString("Date")).put("Name", s.object(a.getInt("ObjectID")).getString("Name"))
                            .put("Question", ((JSONObject) sc[0]).getString("Text")).put("Comment", ((JSONObject) sc[4]).optString("Comment")));
        return out;
    }

    /**
     * StartYear/StartMonth to EndYear/EndMonth where the report sends them. The first request sends none: then the span
     * its filters show next, this month to nMonthsOn months on (at most December).
     */
    LocalDate[] span(Multipart f, int nMonthsOn) {
        LocalDate now = LocalDate.now();
        LocalDate[] r = f.has("StartYear") ? range(f, false)
                : new LocalDate[]{now.withDayOfMonth(1), now.withMonth(Math.min(now.getMonthValue() + nMonthsOn, 12)).withDayOfMonth(1).plusMonths(1).minusDays(1)};
        try {
            if (f.has("StartYear")) r[0] = LocalDate.of(f.getInt("StartYear", 2014), f.getInt("StartMonth", 1), 1);
            if (f.has("EndYear")) r[1] = LocalDate.of(f.getInt("EndYear", 2100), f.getInt("EndMonth", 12), 1).plusMonths(1).minusDays(1);
        } catch (Exception e) { }
        return r;
    }

    JSONArray consecutiveFails(Multipart f) throws JSONException {
        LocalDate[] r = span(f, 0);
        JSONArray out = new JSONArray();
        for (JSONObject o : s.objectsOf(f.getInt("CustomerID", -1))) {
            Map<String, Integer> run = new LinkedHashMap<>();
            for (JSONObject a : s.auditsOf(o.getInt("CustomerID"))) {  // audits are stored in time order
                if (a.getInt("ObjectID") != o.getInt("ID") || !matches(a, f, r)) continue;
                for (Object[] sc : s.scoredAnswers(a)) {
                    String q = ((JSONObject) sc[0]).getString("Text");
                    run.put(q, Store.failed(sc) ? run.getOrDefault(q, 0) + 1 : 0);
                }
            }
            for (Map.Entry<String, Integer> e : run.entrySet())
                if (e.getValue() >= 2) out.put(new JSONObject().put("Name", o.getString("Name")).put("Text", e.getKey()).put("Count", "" + e.getValue()));
        }
        return out;
    }

    static final String[] SCHEDULES = {"Weekly", "4/8 Weekly", "Signage"};
    static final String[] FAILED_SITES = {"FailedSitesWeekly", "FailedSitesWeekly48", "FailedSitesWeeklySignage"};

    /**
     * One row per region (the sites' City): the average score, and by audit type Internal (self), Management (joint)
     * and External (client); per window cleaning schedule of the site (object key WindowCleaning) the sites whose
     * last audit failed; the sites whose last two audits failed; per month the % of sites with a joint audit. Then per
     * question group, each question's average % per region.
     */
    JSONObject performanceDash(Multipart f) throws JSONException {
        int cid = f.getInt("CustomerID", -1);
        LocalDate[] r = span(f, 3);
        List<JSONObject> sel = new ArrayList<>();
        for (JSONObject a : s.auditsOf(cid)) if (matches(a, f, r)) sel.add(a);
        sel.sort((x, y) -> x.optString("Date").compareTo(y.optString("Date")));
        List<String> regions = new ArrayList<>();
        for (JSONObject o : s.objectsOf(cid))
            if (!regions.contains(o.optString("City")) && (!f.has("Region") || o.optString("City").equals(f.get("Region")))) regions.add(o.optString("City"));
        JSONArray table = new JSONArray();
        Map<Integer, double[][]> perQuestion = new LinkedHashMap<>();  // question -> [region] {sum of %, count}
        for (int i = 0; i < regions.size(); i++) {
            List<JSONObject> audits = new ArrayList<>();
            List<List<Double>> byType = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            for (JSONObject a : sel)
                if (s.object(a.getInt("ObjectID")).optString("City").equals(regions.get(i))) {
                    audits.add(a);
                    byType.get(series(a.optInt("IsJoint"))).add(a.optDouble("Score"));
                    for (Object[] sc : s.scoredAnswers(a)) {
                        double[] n = perQuestion.computeIfAbsent(((JSONObject) sc[0]).getInt("ID"), k -> new double[regions.size()][2])[i];
                        n[0] += 100 * (double) sc[2] / (double) sc[3];
                        n[1]++;
                    }
                }
            JSONObject row = new JSONObject().put("Name", regions.get(i)).put("AuditScore", avg(scores(audits)))
                    .put("Internal", avg(byType.get(0))).put("Management", avg(byType.get(1))).put("External", avg(byType.get(2)));
            int[] failed = new int[SCHEDULES.length];
            int consecutive = 0, sites = 0;
            for (JSONObject o : s.objectsOf(cid)) {
                if (!o.optString("City").equals(regions.get(i))) continue;
                sites++;
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject a : audits) if (a.getInt("ObjectID") == o.getInt("ID")) mine.add(a);
                int n = mine.size();
                if (n > 0 && s.auditFailed(mine.get(n - 1)))
                    for (int k = 0; k < SCHEDULES.length; k++) if (SCHEDULES[k].equals(o.optString("WindowCleaning"))) failed[k]++;
                if (n > 1 && s.auditFailed(mine.get(n - 1)) && s.auditFailed(mine.get(n - 2))) consecutive++;
            }
            for (int k = 0; k < SCHEDULES.length; k++) row.put(FAILED_SITES[k], failed[k]);
            JSONArray joint = new JSONArray();
            for (LocalDate m = r[0].withDayOfMonth(1); !m.isAfter(r[1]); m = m.plusMonths(1)) {
                Set<Integer> done = new LinkedHashSet<>();
                for (JSONObject a : audits)
                    if (a.optInt("IsJoint") == 1 && Store.date(a, "Date").toLocalDate().withDayOfMonth(1).equals(m)) done.add(a.getInt("ObjectID"));
                joint.put(new JSONObject().put("month", m.getMonthValue()).put("value", Math.round(100.0 * done.size() / sites)));
            }
            table.put(row.put("ConsecutiveFails", consecutive).put("JointAuditComp", joint));
        }
        JSONArray individual = new JSONArray();
        Set<Integer> groupIds = new LinkedHashSet<>();
        for (JSONObject o : s.objectsOf(cid)) for (JSONObject g : s.groupsOf(o.getInt("ID"))) groupIds.add(g.getInt("ID"));
        for (int gid : groupIds) {
            JSONArray data = new JSONArray();
            for (JSONObject q : Store.list(s.group(gid).optJSONArray("Questions"))) {
                double[][] n = perQuestion.get(q.getInt("ID"));
                if (n == null) continue;
                JSONArray values = new JSONArray();
                for (double[] v : n) values.put(v[1] == 0 ? 0 : Math.round(v[0] / v[1] * 100) / 100.0);
                data.put(new JSONObject().put("Name", q.getString("Text")).put("Values", values));
            }
            if (data.length() > 0) individual.put(new JSONObject().put("Data", data));
        }
        return new JSONObject().put("AvarageTable", table).put("RegionalIndividual", individual);
    }

    JSONObject managementReview(Multipart f) throws JSONException {
        List<JSONObject> clients = new ArrayList<>();
        JSONArray filters = new JSONArray();
        for (JSONObject c : s.clients) {
            filters.put(new JSONObject().put("ID", "" + c.getInt("ID")).put("Name", c.getString("Name")));
            if (!f.has("Customer") || f.getInt("Customer", -1) == c.getInt("ID")) clients.add(c);
        }
        List<JSONObject> month = new ArrayList<>(), year = new ArrayList<>();
        LocalDate[] rm = range(f, true), ry = range(f, false);
        for (JSONObject c : clients)
            for (JSONObject a : s.auditsOf(c.getInt("ID"))) {
                if (matches(a, f, rm)) month.add(a);
                if (matches(a, f, ry)) year.add(a);
            }
        int[] rag = new int[3];
        double lo = month.isEmpty() ? 0 : 100, hi = 0;
        for (JSONObject a : month) {
            rag[band(a)]++;
            lo = Math.min(lo, a.optDouble("Score"));
            hi = Math.max(hi, a.optDouble("Score"));
        }
        int n = Math.max(1, month.size());
        JSONObject results = new JSONObject().put("Red", rag[0]).put("Yellow", rag[1]).put("Green", rag[2]).put("Audits", month.size())
                .put("Lowest", lo).put("Highest", hi).put("Average", avg(scores(month)))
                .put("RedPercent", 100.0 * rag[0] / n).put("YellowPercent", 100.0 * rag[1] / n).put("GreenPercent", 100.0 * rag[2] / n);
        List<JSONObject> customers = new ArrayList<>();  // best first: the app shows them as Top 5 and, read backwards, Bottom 5
        for (JSONObject c : clients) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject a : month) if (a.getInt("CustomerID") == c.getInt("ID")) l.add(a);
            if (!l.isEmpty()) customers.add(new JSONObject().put("Customer", c.getString("Name")).put("Score", avg(scores(l))));
        }
        customers.sort((x, y) -> Double.compare(y.optDouble("Score"), x.optDouble("Score")));
        JSONArray perf = new JSONArray();
        for (int m = 1; m <= 12; m++) {
            int[] b = new int[3];
            for (JSONObject a : inMonth(year, m)) b[band(a)]++;
            perf.put(new JSONObject().put("Month", m).put("meetsCount", b[2]).put("needsCount", b[1]).put("belowCount", b[0]));
        }
        return new JSONObject().put("Top5Questions", topFailures(month, 5, "Percent")).put("AuditResults", results)
                .put("CustomerFilters", filters).put("Customers", new JSONArray(customers)).put("PerformanceData", perf);
    }

    /** 0 red (below RedOver), 1 yellow (below YellowOver), 2 green. */
    int band(JSONObject a) {
        JSONObject c = s.client(a.optInt("CustomerID"));
        double sc = a.optDouble("Score");
        return sc < c.optInt("RedOver", 75) ? 0 : sc < c.optInt("YellowOver", 85) ? 1 : 2;
    }

    /** Objects of the client (of one type, or all when type is null) without an audit in the list. */
    List<JSONObject> notAudited(int clientId, String type, List<JSONObject> audits) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : s.objectsOf(clientId)) {
            if (type != null && !type(o).equals(type)) continue;
            boolean done = false;
            for (JSONObject a : audits) done |= a.getInt("ObjectID") == o.getInt("ID");
            if (!done) l.add(o);
        }
        return l;
    }

    /** The app sends the bar's data set index as JointFilter here, so only the audit types 0 to 2 narrow the audits. */
    JSONArray notCompleted(Multipart f) throws JSONException {
        int joint = f.getInt("JointFilter", -1);
        List<JSONObject> month = new ArrayList<>();
        LocalDate[] r = range(f, true);
        for (JSONObject a : s.auditsOf(f.getInt("CustomerID", -1)))
            if (matches(a, f, r, false) && (joint < 0 || joint > 2 || series(a.optInt("IsJoint")) == joint)) month.add(a);
        JSONArray out = new JSONArray();
        for (JSONObject o : notAudited(f.getInt("CustomerID", -1), f.has("ObjectType") ? f.get("ObjectType") : null, month))
            out.put(new JSONObject().put("Name", o.getString("Name")).put("Value", o.optString("City")));
        return out;
    }

    JSONArray users(Multipart f, String nameKey) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject u : s.usersOf(f.getInt("CustomerID", -1)))
            out.put(new JSONObject().put("UserID", "" + u.getInt("ID")).put(nameKey, u.getString("Name")));
        return out;
    }

    JSONArray auditedObjects(int clientId, int userId) throws JSONException {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JSONObject a : s.auditsOf(clientId)) if (a.optInt("UserID") == userId) ids.add(a.getInt("ObjectID"));
        JSONArray out = new JSONArray();
        for (int id : ids) out.put(new JSONObject().put("ID", "" + id).put("Value", s.object(id).getString("Name")));
        return out;
    }
}
