// Stand-in for the app's backend, for local runs and tests: the HTTP endpoints (all but the dashboard reports).
package backend;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Answers one POST: path (duplicate slashes removed) and form in, full JSON reply out. */
public class Api {
    final BackendServer server;
    final Store s;
    final Reports reports;

    Api(BackendServer server) {
        this.server = server;
        this.s = server.store;
        this.reports = new Reports(s);
    }

    static JSONObject status(int code, String text) throws JSONException {
        return new JSONObject().put("Error", code).put("ErrorString", text);
    }

    static JSONObject ok(Object data) throws JSONException {
        JSONObject o = new JSONObject().put("Status", status(0, ""));
        if (data != null) o.put("Data", data);
        return o;
    }

    static JSONObject err(int code, String text) throws JSONException {
        return new JSONObject().put("Status", status(code, text));
    }

    static JSONObject copy(JSONObject o) throws JSONException { return new JSONObject(o.toString()); }

    static JSONArray array(String text) {
        try { return new JSONArray(text); } catch (Exception e) { return new JSONArray(); }
    }

    static String now() { return LocalDateTime.now().format(Store.DATE); }

    JSONObject handle(String path, Multipart f, String base) throws Exception {
        switch (path) {
            case "/api-sign-in": return signIn(f);
            case "/api-customers": return customers(f);
            case "/api-customer-objects": return customerObjects(f);
            case "/api-object-question-groups": return groups(f);
            case "/api-audit-questions-groups": return auditGroups(f);
            case "/api-group-questions": return questions(f, false);
            case "/api-audit-questions": return questions(f, true);
            case "/api-object-audits-3-months-ago": return lastAudits(f);
            case "/api-get-uncompleted-object-areas": return uncompletedAreas(f);
            case "/api-get-asset-info": return assetInfo(f);
            case "/api-audits": return auditList(f);
            case "/api-failed-audits": return auditJsonList(reports.failedAudits(f));
            case "/api-audits-by-bar-click": return auditJsonList(reports.auditsByBar(f));
            case "/download-vodafone-audit": return pdf(f, base);
            case "/api-audit-results": return auditResults(f, base);
            case "/api-get-audit-images": return auditImages(f, base);
            case "/api-create-audit": return createAudit(f);
            case "/api-add-audit-image": return addImage("audit", "AuditID", "Picture", f);
            case "/api-send-audit-automatic-emails": return auditMail(f, null, base);
            case "/api-send-audit-to-mail": return auditMail(f, f.get("Mail"), base);
            case "/nfc/api/init-tag": return initTag(f);
            case "/nfc/api/register-tag": return registerTag(f);
            case "/nfc/api/offline-user-tags": return offlineTags(f);
            case "/nfc/api/offline-user-cafs": return ok(new JSONObject().put("SublocationCafs", new JSONArray(s.subLocationCafs.toString())));
            case "/nfc/api/save-tasklist": return saveTaskList(f);
            case "/nfc/api/save-questions-results": return saveQuestionResults(f);
            case "/nfc/api/save-scan-custom-result": return saveBinWeight(f);
            case "/nfc/api/save-caf-scan": return saveCafScan(f);
            case "/nfc/api/upload-caf-scan-images": return addImage("caf", "ResultID", "Photo", f);
            case "/api-get-task-fields": return ok(new JSONArray(s.taskFieldGroups.toString()));
            case "/api-get-task-users": return taskUsers(f);
            case "/api-add-new-task": return addTask(f);
            case "/api-add-task-image": return addImage("task", "TaskID", "Image", f);
            case "/api-get-all-user-tasks": return userTasks(f, base);
            case "/api-get-task-by-id": return taskById(f, base);
            case "/api-change-task-field": return changeTaskField(f);
            case "/api-change-task-status": return changeTaskStatus(f);
            case "/api-recycle-bin-scan": return binScan(f);
            case "/api-recycle-bin-scan-image": return addImage("bin", "ScanID", "Picture", f);
            case "/api-recycle-bin-scan-confirm": return binConfirm(f);
            case "/api-get-posts": return news(f);
            case "/api-create-support-ticket": return ticket(f);
            case "/api-report-error": return errorReport(f);
            case "/api-change-password-request": return passwordRequest(f);
            case "/api-set-password": return setPassword(f);
            case "/api-get-version": return ok(null).put("VersionCode", s.versionCode);
            case "/beacons/init": return beacons(f);
        }
        JSONObject r = reports.handle(path, f);
        return r != null ? r : err(404, "Unknown endpoint " + path);
    }

    // login and initial data

    JSONObject signIn(Multipart f) throws JSONException {
        JSONObject u = s.userByLogin(f.get("Username"));
        if (u == null || !u.optString("Password").equals(f.get("Password", "")))
            return err(3, "Wrong user name or password.");
        String jwt = s.newToken();
        s.tokens.put(jwt, u.getInt("ID"));
        int lastAudit = 0, lastNfc = 0;
        for (JSONObject a : s.audits) if (a.optInt("UserID") == u.getInt("ID")) lastAudit = Math.max(lastAudit, a.optInt("RequestID"));
        for (JSONObject c : s.cafScans) if (c.optInt("UserID") == u.getInt("ID")) lastNfc = Math.max(lastNfc, c.optInt("NFCRequestID"));
        JSONObject d = new JSONObject().put("JWT", jwt).put("ID", u.getInt("ID")).put("Role", u.optInt("Role", 1))
                .put("EnableBinScanning", u.optInt("EnableBinScanning")).put("AllowedAuditTypes", u.optInt("AllowedAuditTypes"))
                .put("LastAuditRequestID", lastAudit).put("LastNFCRequestID", lastNfc).put("Email", u.optString("Email"))
                .put("UserConfigs", u.optJSONArray("UserConfigs") == null ? new JSONArray() : u.getJSONArray("UserConfigs"))
                .put("WSAddress", s.webSocketUrl).put("SystemConfigs", u.has("SystemConfigs") ? u.getJSONArray("SystemConfigs") : s.systemConfigs);
        return ok(d);
    }

    JSONObject customers(Multipart f) throws JSONException {
        JSONObject u = s.user(f.getInt("UserID", -1));
        if (u == null) return err(4, "Unknown user.");
        JSONArray out = new JSONArray();
        for (JSONObject c : s.clientsOf(u))
            if (!f.has("CustomerID") || c.getInt("ID") == f.getInt("CustomerID", -1)) out.put(copy(c));
        return ok(out);
    }

    JSONObject customerObjects(Multipart f) throws JSONException {
        JSONObject c = s.client(f.getInt("CustomerID", -1));
        if (c == null) return err(5, "Unknown customer.");
        JSONArray objs = new JSONArray();
        for (JSONObject o : s.objectsOf(c.getInt("ID"))) objs.put(copy(o));
        return ok(new JSONObject().put("Customer", new JSONArray().put(copy(c))).put("Objects", objs))
                .put("LastUpdated", s.lastUpdated);
    }

    // questions

    JSONObject groups(Multipart f) throws JSONException {
        JSONObject obj = s.object(f.getInt("ObjectID", -1));
        if (obj == null) return err(5, "Unknown object.");
        s.lastObjectOfUser.put(f.getInt("UserID", 0), obj.getInt("ID"));
        Set<String> children = new LinkedHashSet<>(f.all("ChildID"));
        JSONArray out = new JSONArray();
        for (JSONObject g : s.groupsOf(obj.getInt("ID"))) {
            JSONArray locs = g.optJSONArray("LocationIDs");
            boolean show = locs == null || children.isEmpty();
            for (int i = 0; locs != null && i < locs.length(); i++) if (children.contains(String.valueOf(locs.optInt(i)))) show = true;
            if (show) out.put(new JSONObject().put("Name", g.getString("Name")).put("ID", g.getInt("ID")).put("Weight", g.optDouble("Weight", 1)));
        }
        return ok(out);
    }

    JSONObject auditGroups(Multipart f) throws JSONException {
        JSONObject a = s.audit(f.getInt("AuditID", -1));
        if (a == null) return err(5, "Unknown audit.");
        JSONArray out = new JSONArray();
        for (JSONObject g : s.groupsOf(a.getInt("ObjectID")))
            for (int child : areas(a))
                out.put(new JSONObject().put("Name", g.getString("Name")).put("QuestionGroupID", g.getInt("ID")).put("Weight", g.optDouble("Weight", 1)).put("ChildID", child));
        return ok(out);
    }

    JSONObject questions(Multipart f, boolean forAudit) throws JSONException {
        JSONObject g = s.group(f.getInt("QuestionGroupID", -1));
        if (g == null) return err(5, "Unknown question group.");
        JSONObject obj = null;
        if (forAudit && s.audit(f.getInt("AuditID", -1)) != null) obj = s.object(s.audit(f.getInt("AuditID", -1)).getInt("ObjectID"));
        if (obj == null && s.lastObjectOfUser.containsKey(f.getInt("UserID", 0))) obj = s.object(s.lastObjectOfUser.get(f.getInt("UserID", 0)));
        if (obj == null) obj = s.object(g.getJSONArray("Objects").getInt(0));
        JSONArray out = new JSONArray();
        for (JSONObject q : Store.list(g.optJSONArray("Questions"))) {
            JSONObject o = copy(q);
            int type = s.answerType(q, obj);
            o.put("AnswerTypeID", type);
            if (!Store.isText(type)) {
                if (forAudit) o.put("MaxIntensity", Store.max(type));
                else {
                    JSONArray in = new JSONArray();
                    for (int c = 1; c <= Store.answerCount(type); c++) in.put(new JSONObject().put("Code", c).put("Value", Store.value(type, c)));
                    o.put("Intensities", in);
                }
            }
            out.put(o);
        }
        return ok(out);
    }

    // audits

    JSONObject auditJson(JSONObject a) throws JSONException {
        JSONObject obj = s.object(a.getInt("ObjectID")), c = s.client(a.getInt("CustomerID"));
        JSONObject o = new JSONObject().put("ID", a.getInt("ID")).put("Date", a.getString("Date")).put("Text", a.optString("Text"))
                .put("IsJoint", a.optInt("IsJoint")).put("ObjectID", a.getInt("ObjectID")).put("StartTime", a.optString("StartTime", a.getString("Date")))
                .put("Username", a.optString("Username")).put("ObjectName", obj == null ? "" : obj.optString("Name"))
                .put("CustomerName", c == null ? "" : c.optString("Name")).put("Score", String.format("%.2f", a.optDouble("Score", 0)));
        for (String k : new String[]{"MultiTargetID", "AuditAreaID", "IsTraining"}) if (a.has(k)) o.put(k, a.optInt(k));
        if (a.has("AccompaniedBy")) o.put("AccompaniedBy", a.getString("AccompaniedBy"));
        if (obj != null && obj.has("Locations") && a.optInt("CustomAuditLocationID") > 0) {
            o.put("CustomAuditLocationID", a.optInt("CustomAuditLocationID"));
            if (a.optInt("CustomAuditLocationFloorID") > 0) o.put("CustomAuditLocationFloorID", a.optInt("CustomAuditLocationFloorID"));
        }
        if (a.has("CustomFields")) o.put("CustomFields", a.getJSONArray("CustomFields"));
        if (a.has("AdditionalInformation")) o.put("AdditionalInformation", a.getJSONArray("AdditionalInformation"));
        return o;
    }

    JSONObject auditJsonList(List<JSONObject> l) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = l.size() - 1; i >= 0; i--) out.put(auditJson(l.get(i)));
        return ok(out);
    }

    JSONObject auditList(Multipart f) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : s.audits) if (a.optInt("ObjectID") == f.getInt("ObjectID", -1)) l.add(a);
        return auditJsonList(l);
    }

    JSONObject lastAudits(Multipart f) throws JSONException {
        int id = f.getInt("ObjectID", -1);
        JSONArray l = new JSONArray();
        for (JSONObject a : s.audits)
            if (a.optInt("ObjectID") == id && Store.date(a, "Date").isAfter(LocalDateTime.now().minusMonths(3))) l.put(auditJson(a));
        return ok(new JSONArray().put(new JSONObject().put("ID", id).put("audits", l)));
    }

    /** The areas of an audit: a multi-level audit carries them as its answers' ChildID. */
    static Set<Integer> areas(JSONObject a) {
        Set<Integer> children = new LinkedHashSet<>();
        for (JSONObject ans : Store.list(a.optJSONArray("Answers"))) children.add(ans.optInt("ChildID", a.optInt("AuditAreaID")));
        if (children.isEmpty()) children.add(a.optInt("AuditAreaID"));
        return children;
    }

    /** A user's audits of an area come in pairs, before and after: an area with an odd count waits for its after audit. */
    JSONObject uncompletedAreas(Multipart f) throws JSONException {
        Set<Integer> areas = new LinkedHashSet<>();
        for (JSONObject a : s.audits)
            if (a.optInt("ObjectID") == f.getInt("ObjectID", -1) && a.optInt("UserID") == f.getInt("UserID", -1))
                for (int area : areas(a)) if (area > 0 && !areas.remove(area)) areas.add(area);
        return ok(new JSONArray(areas));
    }

    JSONObject assetInfo(Multipart f) throws JSONException {
        int loc = f.getInt("LocationID", -1);
        for (JSONObject obj : s.objects)
            for (JSONObject l : Store.list(obj.optJSONArray("Locations")))
                if (l.optInt("ID") == loc) {
                    JSONArray v = new JSONArray();
                    v.put(new JSONObject().put("key", "Site").put("value", obj.getString("Name")));
                    v.put(new JSONObject().put("key", "Location").put("value", l.getString("Value")));
                    JSONObject info = l.optJSONObject("location_info");
                    if (info != null) for (Iterator<String> it = info.keys(); it.hasNext(); ) {
                        String k = it.next();
                        v.put(new JSONObject().put("key", k).put("value", info.getString(k)));
                    }
                    String last = "-";
                    for (JSONObject a : s.audits) if (a.optInt("CustomAuditLocationID") == loc) last = a.getString("Date");
                    v.put(new JSONObject().put("key", "Last audit").put("value", last));
                    return ok(new JSONObject().put("ViewData", v));
                }
        return err(5, "Unknown location.");
    }

    JSONObject pdf(Multipart f, String base) throws JSONException {
        JSONObject a = s.audit(f.getInt("AuditID", -1));
        return a == null ? err(5, "Unknown audit.") : ok(base + "/reports/audit-" + a.getInt("ID") + ".html");
    }

    JSONObject auditResults(Multipart f, String base) throws JSONException {
        JSONObject a = s.audit(f.getInt("AuditID", -1));
        if (a == null) return err(5, "Unknown audit.");
        JSONObject obj = s.object(a.getInt("ObjectID"));
        JSONArray data = new JSONArray();
        for (JSONObject ans : Store.list(a.optJSONArray("Answers"))) {
            JSONObject q = s.question(ans.optInt("QuestionID"));
            if (q == null) continue;
            int type = s.answerType(q, obj), code = ans.optInt("Code");
            JSONObject r = new JSONObject().put("QuestionID", q.getInt("ID")).put("Code", code)
                    .put("Intensity", Store.value(type, code)).put("QuestionTextResult", ans.optString("QuestionTextResult"));
            r.put("ChildID", ans.optInt("ChildID", a.optInt("AuditAreaID")));
            JSONArray add = new JSONArray();
            for (Store.StoredFile img : s.images)
                if (img.kind.equals("audit") && img.ownerId == a.getInt("ID") && img.fields.optInt("QuestionID", -1) == q.getInt("ID"))
                    add.put(new JSONObject().put("Type", 1).put("Value", base + img.path));
            if (!ans.optString("Comment").isEmpty()) add.put(new JSONObject().put("Type", 2).put("Value", ans.getString("Comment")));
            if (!ans.optString("RemedialAction").isEmpty()) add.put(new JSONObject().put("Type", 3).put("Value", ans.getString("RemedialAction")));
            if (!ans.optString("EpsomRedSelect").isEmpty()) add.put(new JSONObject().put("Type", 4).put("Value", ans.getString("EpsomRedSelect")));
            if (add.length() > 0) r.put("Additions", add);
            data.put(r);
        }
        JSONObject out = ok(data);
        JSONArray custom = new JSONArray();
        for (String k : new String[]{"SignedBy", "LastSignComment"})
            if (a.has(k)) custom.put(new JSONObject().put("K", k).put("V", a.getString(k)));
        out.put("CustomAuditResults", custom);
        JSONArray scores = new JSONArray();
        for (JSONObject g : s.groupsOf(a.getInt("ObjectID"))) {
            double sc = s.groupScore(a, g.getInt("ID"));
            if (sc >= 0) scores.put(new JSONObject().put("name", g.getString("Name")).put("score", String.valueOf(sc)));
        }
        out.put("GroupScores", scores);
        JSONArray urls = new JSONArray();
        for (Store.StoredFile img : s.images)
            if (img.kind.equals("audit") && img.ownerId == a.getInt("ID") && !img.fields.has("QuestionID"))
                urls.put(new JSONObject().put("URL", base + img.path));
        return out.put("URLs", urls);
    }

    JSONObject auditImages(Multipart f, String base) throws JSONException {
        JSONArray out = new JSONArray();
        for (Store.StoredFile img : s.images)
            if (img.kind.equals("audit") && img.ownerId == f.getInt("AuditID", -1)) {
                JSONObject o = new JSONObject().put("ImageURL", base + img.path).put("Type", img.fields.optString("Type", "1"));
                if (img.fields.has("Index")) o.put("Index", img.fields.optInt("Index"));
                out.put(o);
            }
        return out.length() == 0 ? err(1, "No images.") : ok(out);
    }

    JSONObject createAudit(Multipart f) throws JSONException {
        int user = f.getInt("UserID", -1), req = f.getInt("RequestID", 0);
        for (JSONObject a : s.audits)  // a re-sent packet gets the audit it created before
            if (req > 0 && a.optInt("UserID") == user && a.optInt("RequestID") == req && a.optString("AndroidID").equals(f.get("AndroidID", "")))
                return ok(null).put("AuditID", a.getInt("ID"));
        JSONObject obj = s.object(f.getInt("ObjectID", -1));
        if (obj == null) return err(5, "Unknown object.");
        if (s.user(user) == null) return err(4, "Unknown user.");
        String end = f.get("EndTime", now());
        JSONObject a = new JSONObject().put("ID", s.newId()).put("ObjectID", obj.getInt("ID")).put("CustomerID", obj.getInt("CustomerID"))
                .put("UserID", user).put("Username", s.userName(user)).put("Date", end).put("StartTime", f.get("StartTime", end))
                .put("EndTime", f.get("EndTime", "")).put("IsJoint", f.getInt("IsJoint", 0)).put("Text", f.get("Note", ""))
                .put("Answers", array(f.get("Answers", "[]"))).put("AuditGroupsMark", array(f.get("AuditGroupsMark", "[]")))
                .put("RequestID", req).put("AndroidID", f.get("AndroidID", "")).put("Fields", f.toJson());
        for (String k : new String[]{"MultiTargetID", "AuditAreaID", "CustomAuditLocationID", "CustomAuditLocationFloorID", "IsTraining", "action_result_id", "ComletedTaskID"})
            if (f.getInt(k, Integer.MIN_VALUE) != Integer.MIN_VALUE) a.put(k, f.getInt(k, 0));
        for (String k : new String[]{"AccompaniedBy", "SignedBy", "LastSignComment", "TagID", "Coordinates"})
            if (f.has(k)) a.put(k, f.get(k));
        if (f.has("AdditionalInformation")) a.put("AdditionalInformation", array(f.get("AdditionalInformation")));
        if (f.has("AuditNFCs")) a.put("AuditNFCs", array(f.get("AuditNFCs")));
        JSONArray cafs = new JSONArray();
        for (int n = 1; f.has("CAF-" + obj.optInt("TypeCode") + "-" + n); n++)
            cafs.put(new JSONObject().put("Value", f.get("CAF-" + obj.optInt("TypeCode") + "-" + n)));
        if (cafs.length() > 0) a.put("CustomFields", cafs);
        a.put("Score", s.score(a));
        s.audits.add(a);
        JSONObject t = s.task(a.optInt("ComletedTaskID", -1));
        if (t != null) t.put("StatusCode", 5);
        return ok(null).put("AuditID", a.getInt("ID"));
    }

    JSONObject addImage(String kind, String ownerKey, String fileKey, Multipart f) throws JSONException {
        int owner = f.getInt(ownerKey, -1);
        boolean known = kind.equals("audit") ? s.audit(owner) != null : kind.equals("task") ? s.task(owner) != null
                : kind.equals("bin") ? Store.find(s.binScans, "ScanID", owner) != null : Store.find(s.cafScans, "ResultID", owner) != null;
        if (!known) return err(5, "Unknown " + ownerKey + ".");
        Multipart.Part file = null;
        for (Multipart.Part p : f.files()) if (p.name.equals(fileKey)) file = p;
        if (file == null) return err(6, "No file in " + fileKey + ".");
        Store.StoredFile img = new Store.StoredFile();
        img.id = s.newId();
        img.kind = kind;
        img.ownerId = owner;
        img.fields = f.toJson();
        img.fileName = file.fileName;
        img.bytes = file.data;
        img.path = "/uploads/" + kind + "/" + owner + "/" + img.id + "_" + file.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        s.images.add(img);
        s.files.put(img.path, img);
        return ok(null);
    }

    /** The stand-in is the mail server too: an outgoing mail is printed on its console. */
    void mail(String to, String subject, String text) {
        s.console.println("--- mail to " + to + "\nSubject: " + subject + "\n" + text + "\n---");
    }

    JSONObject auditMail(Multipart f, String to, String base) throws JSONException {
        JSONObject a = s.audit(f.getInt("AuditID", -1));
        if (a == null) return err(5, "Unknown audit.");
        if (to == null) {
            JSONObject c = s.client(a.getInt("CustomerID")), u = s.user(a.getInt("UserID"));
            to = (c == null ? "" : c.optString("Mail")) + (u == null ? "" : ";" + u.optString("Email"));
        }
        mail(to, "Audit #" + a.getInt("ID") + " - score " + a.optDouble("Score") + "%", s.object(a.getInt("ObjectID")).optString("Name") + ", "
                + a.getString("Date") + ", by " + a.optString("Username") + ": " + base + "/reports/audit-" + a.getInt("ID") + ".html");
        return ok(null);
    }

    // tags

    JSONObject initTag(Multipart f) throws JSONException {
        String id = f.get("TagID", "");
        int user = f.getInt("UserID", -1);
        JSONObject t = s.tag(id);
        if (t == null) return ok(new JSONObject().put("tag_exists", 0));
        JSONObject d = new JSONObject().put("tag_exists", 1).put("Time", now());
        JSONObject info = new JSONObject().put("NFCTagID", t.optInt("ID"));
        for (String k : new String[]{"CustomerID", "ObjectID", "LocationID", "TargetID", "AreaID"}) if (t.has(k)) info.put(k, t.getInt(k));
        for (String k : new String[]{"FleetNumber", "RegistrationNumber", "VehicleDescription", "Address", "Notes", "Label"}) if (t.has(k)) info.put(k, t.getString(k));
        d.put("tag_info", info);
        if (t.has("NFCFields")) d.put("NFCFields", t.getJSONArray("NFCFields"));
        if (t.has("Configs")) d.put("Configs", t.getJSONArray("Configs"));
        if (t.has("Message")) d.put("message", t.getString("Message"));
        String action = t.optString("Action", "");
        if (action.isEmpty() || action.equals("none")) return ok(d.put("action_exists", 0));
        d.put("action_exists", 1).put("action", action);
        switch (action) {
            case "create_audit":
                d.put("customer_id", t.getInt("CustomerID")).put("object_id", t.getInt("ObjectID"));
                if (t.has("LocationID")) d.put("location_id", t.getInt("LocationID"));
                break;
            case "create_task":
                d.put("TaskList", t.getJSONObject("TaskList"));
                break;
            case "training_or_visit":
                if (t.has("TaskID")) d.put("TaskID", t.getInt("TaskID"));
                break;
            case "collection_or_wash":
                JSONObject c = new JSONObject().put("ID", s.newId()).put("TagID", id).put("UserID", user).put("Start", now()).put("End", now());
                s.activityResults.add(c);
                d.put("action_result_id", c.getInt("ID"));
                break;
            case "register_action":
                s.activityResults.add(new JSONObject().put("ID", s.newId()).put("TagID", id).put("UserID", user).put("Start", now()).put("End", now()));
                break;
            case "register_action_start_end":
            case "register_action_start_end_with_questions":
                JSONObject open = null;
                for (JSONObject r : s.activityResults)
                    if (r.optString("TagID").equals(id) && r.optInt("UserID") == user && !r.has("End")) open = r;
                if (open != null) {
                    open.put("End", now());
                    d.put("status", "end").put("action_result_id", open.getInt("ID"));
                } else {
                    JSONObject r = new JSONObject().put("ID", s.newId()).put("TagID", id).put("UserID", user).put("Start", now());
                    s.activityResults.add(r);
                    d.put("status", "start").put("action_result_id", r.getInt("ID"));
                }
                break;
        }
        return ok(d);
    }

    JSONObject registerTag(Multipart f) throws JSONException {
        String id = f.get("TagID", "");
        // a customer-only registration (register_only_customer_to_tag) names no object
        boolean bCustomerOnly = f.get("ObjectID", "").isEmpty() && s.client(f.getInt("CustomerID", -1)) != null;
        if (id.isEmpty() || s.object(f.getInt("ObjectID", -1)) == null && !bCustomerOnly) return err(5, "Tag id and a known object or customer are required.");
        s.tagRegistrations.add(f.toJson().put("Date", now()));
        JSONObject t = s.tag(id);
        if (t == null) s.tags.add(t = new JSONObject().put("ID", s.newId()).put("TagID", id));
        String type = f.get("TagType", "");
        t.put("TagType", type).put("Label", type).put("Action", type.equalsIgnoreCase("Equipment") ? "equipment" : "create_audit")
                .put("CustomerID", f.getInt("CustomerID", 0)).put("ObjectID", f.getInt("ObjectID", 0));
        for (String k : new String[]{"LocationID", "TargetID", "AreaID"}) if (f.has(k)) t.put(k, f.getInt(k, 0)); else t.remove(k);
        for (String k : new String[]{"FleetNumber", "RegistrationNumber", "VehicleDescription", "Coordinates"}) if (f.has(k)) t.put(k, f.get(k));
        if (f.has("NFCFields")) t.put("NFCFields", array(f.get("NFCFields")));
        return ok(null);
    }

    JSONObject offlineTags(Multipart f) throws JSONException {
        JSONObject u = s.user(f.getInt("UserID", -1));
        if (u == null) return err(4, "Unknown user.");
        JSONArray out = new JSONArray();
        for (JSONObject c : s.clientsOf(u))
            for (JSONObject t : s.tags)
                if (t.optInt("CustomerID") == c.getInt("ID")) {
                    JSONObject o = new JSONObject().put("NFC_ID", t.getString("TagID")).put("Action", t.optString("Action", "none"));
                    for (String k : new String[]{"CustomerID", "ObjectID", "LocationID", "TargetID", "AreaID"}) if (t.has(k)) o.put(k, t.getInt(k));
                    out.put(o);
                }
        return ok(out);
    }

    JSONObject saveTaskList(Multipart f) throws JSONException {
        s.taskListResults.add(f.toJson().put("comments", new JSONArray(f.all("comment")))
                .put("child_results", array(f.get("child_results", "[]"))).put("Date", now()));
        return ok(null);
    }

    JSONObject saveQuestionResults(Multipart f) throws JSONException {
        JSONObject act = Store.find(s.activityResults, "ID", f.getInt("action_result_id", -1));
        if (act != null) act.put("Answers", array(f.get("Data", "[]")));
        return ok(null);
    }

    JSONObject saveBinWeight(Multipart f) throws JSONException {
        s.binWeights.add(f.toJson().put("Date", now()));
        JSONObject act = Store.find(s.activityResults, "ID", f.getInt("ActionResultID", -1));
        if (act != null) act.put("Weight", f.get("Weight"));
        return ok(null);
    }

    JSONObject saveCafScan(Multipart f) throws JSONException {
        for (JSONObject c : s.cafScans)
            if (c.optInt("UserID") == f.getInt("UserID", -1) && c.optInt("NFCRequestID") == f.getInt("NFCRequestID", -2)
                    && c.optString("AndroidID").equals(f.get("AndroidID", "")))
                return ok(null).put("ResultID", c.getInt("ResultID"));
        JSONObject r = f.toJson().put("ResultID", s.newId()).put("UserID", f.getInt("UserID", 0))
                .put("NFCRequestID", f.getInt("NFCRequestID", 0)).put("Cafs", array(f.get("Cafs", "[]")));
        s.cafScans.add(r);
        return ok(null).put("ResultID", r.getInt("ResultID"));
    }

    // tasks

    JSONObject taskUsers(Multipart f) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject u : s.usersOf(f.getInt("CustomerID", -1))) out.put(new JSONObject().put("ID", u.getInt("ID")).put("Name", u.getString("Name")));
        return ok(out);
    }

    static String statusText(int code) { return code >= 4 ? "Completed" : code >= 2 ? "in_progress" : "todo"; }

    JSONObject addTask(Multipart f) throws JSONException {
        JSONObject c = s.client(f.getInt("CustomerID", -1)), obj = s.object(f.getInt("ObjectID", -1)), by = s.user(f.getInt("CreatedBy", -1));
        JSONObject to = s.user(f.getInt("Assignee", -1));
        if (c == null || obj == null || by == null) return err(5, "Unknown customer, object or user.");
        if (to == null) return err(5, "Please choose an assignee.");
        JSONObject values = new JSONObject();
        for (JSONObject kv : Store.list(array(f.get("CustomFields", "[]")))) values.put(kv.optString("K"), kv.optString("V"));
        int id = s.newId();
        String subject = values.optString("subject", values.optString("Subject", ""));
        JSONObject t = new JSONObject().put("ID", id).put("Title", subject.isEmpty() ? "Task #" + id : subject)
                .put("AssigneeUserID", to.getInt("ID")).put("AssigneeUserName", to.getString("Name"))
                .put("CreatedBy", by.getInt("ID")).put("CreatedByUserName", by.getString("Name"))
                .put("CustomerID", c.getInt("ID")).put("CustomerName", c.getString("Name"))
                .put("ObjectID", obj.getInt("ID")).put("ObjectName", obj.getString("Name"))
                .put("StatusCode", values.optInt("Status", 1)).put("Values", values).put("CreatedDate", now());
        if (!subject.isEmpty()) t.put("Subject", subject);
        if (values.has("message")) t.put("Message", values.getString("message"));
        int loc = f.getInt("LocationID", 0);
        if (loc > 0) t.put("LocationID", loc).put("LocationName", s.locationName(obj, loc));
        int target = f.getInt("TargetID", 0), area = f.getInt("AreaID", 0);
        for (JSONObject mt : Store.list(c.optJSONArray("MultiTargets")))
            if (mt.optInt("ID") == target) t.put("TargetID", target).put("TargetName", mt.getString("Name"));
        for (JSONObject mt : Store.list(obj.optJSONArray("MultiTargetOptions")))
            for (JSONObject o : Store.list(mt.optJSONArray("Options")))
                if (o.optInt("ID") == area) t.put("AreaID", area).put("AreaName", o.getString("Name"));
        s.tasks.add(t);
        server.notifyUser(to.getInt("ID"), new JSONObject().put("Action", "Notification").put("TaskID", id)
                .put("NotificationTitle", "New task: " + t.getString("Title")));
        return ok(new JSONObject().put("TaskID", id));
    }

    JSONObject taskJson(JSONObject t, String base, boolean withGroups) throws JSONException {
        JSONObject o = copy(t);
        o.remove("StatusCode");
        o.remove("Values");
        o.remove("CreatedBy");
        o.put("Status", statusText(t.optInt("StatusCode", 1)));
        JSONObject values = t.optJSONObject("Values") == null ? new JSONObject() : copy(t.getJSONObject("Values"));
        values.put("Status", String.valueOf(t.optInt("StatusCode", 1)));
        JSONObject custom = new JSONObject();
        JSONArray groups = new JSONArray(s.taskFieldGroups.toString());
        for (JSONObject g : Store.list(groups))
            for (JSONObject field : Store.list(g.optJSONArray("Fields"))) {
                String key = field.optString("Key");
                if (values.has(key)) field.put("Value", values.getString(key));
                JSONArray add = new JSONArray();
                for (Store.StoredFile img : s.images)
                    if (img.kind.equals("task") && img.ownerId == t.getInt("ID") && !key.isEmpty() && key.equals(img.fields.optString("FieldKey")))
                        add.put(new JSONObject().put("Type", "photo").put("Value", base + img.path));
                if (add.length() > 0) field.put("Additions", add);
                if (!key.isEmpty()) custom.put(key, field);
            }
        o.put("CustomFields", custom);
        JSONArray imgs = new JSONArray();
        for (Store.StoredFile img : s.images)
            if (img.kind.equals("task") && img.ownerId == t.getInt("ID") && img.fields.optInt("Type", 1) == 1 && !img.fields.has("FieldKey"))
                imgs.put(new JSONObject().put("FileName", base + img.path));
        o.put("IssueImages", imgs);
        if (withGroups) o.put("Groups", groups);
        return o;
    }

    JSONObject userTasks(Multipart f, String base) throws JSONException {
        int user = f.getInt("UserID", -1);
        JSONArray out = new JSONArray();
        for (JSONObject t : s.tasks)
            if (t.optInt("AssigneeUserID") == user || t.optInt("CreatedBy") == user) out.put(taskJson(t, base, false));
        return ok(new JSONObject().put("tasks", out));
    }

    JSONObject taskById(Multipart f, String base) throws JSONException {
        JSONObject t = s.task(f.getInt("TaskID", -1));
        return t == null ? err(5, "Unknown task.") : ok(taskJson(t, base, true));
    }

    JSONObject changeTaskField(Multipart f) throws JSONException {
        JSONObject t = s.task(f.getInt("TaskID", -1));
        if (t == null) return err(5, "Unknown task.");
        s.taskChanges.add(f.toJson().put("Date", now()));
        String key = f.get("FieldKey", "");
        if (!t.has("Values")) t.put("Values", new JSONObject());
        t.getJSONObject("Values").put(key, f.get("Value", ""));
        if (key.equals("Status")) t.put("StatusCode", f.getInt("Value", 1));
        if (f.has("Message")) t.put("CompletionMessage", f.get("Message"));
        return ok(null);
    }

    JSONObject changeTaskStatus(Multipart f) throws JSONException {
        JSONObject t = s.task(f.getInt("TaskID", -1));
        if (t == null) return err(5, "Unknown task.");
        s.taskChanges.add(f.toJson().put("Date", now()));
        t.put("StatusCode", f.getInt("NewStatus", 1));
        return ok(null);
    }

    // bins, news, support, errors, password, beacons

    JSONObject binScan(Multipart f) throws JSONException {
        JSONObject d;
        try { d = new JSONObject(f.get("Data", "")); } catch (Exception e) { return err(6, "Data must be JSON."); }
        d.put("ScanID", s.newId()).put("Date", now()).put("Confirmed", false);
        s.binScans.add(d);
        return ok(new JSONObject().put("ScanID", d.getInt("ScanID")));
    }

    JSONObject binConfirm(Multipart f) throws JSONException {
        JSONObject d = Store.find(s.binScans, "ScanID", f.getInt("ScanID", -1));
        if (d == null) return err(5, "Unknown scan.");
        d.put("Confirmed", true);
        return ok(null);
    }

    JSONObject news(Multipart f) throws JSONException {
        JSONObject u = s.user(f.getInt("UserID", -1));
        if (u == null) return err(4, "Unknown user.");
        JSONArray items = new JSONArray();
        for (JSONObject n : s.news) {
            JSONObject c = n.has("CustomerID") ? s.client(n.getInt("CustomerID")) : null;
            if (c != null && !s.clientsOf(u).contains(c)) continue;
            JSONObject o = copy(n);
            o.remove("CustomerID");
            if (c != null) o.put("CustomerName", c.getString("Name"));
            items.put(o);
        }
        return ok(new JSONObject().put("items", items));
    }

    JSONObject ticket(Multipart f) throws JSONException {
        JSONObject t = f.toJson().put("ID", s.newId()).put("Date", now());
        s.supportTickets.add(t);
        return ok(new JSONObject().put("TicketID", t.getInt("ID")));
    }

    JSONObject errorReport(Multipart f) throws JSONException {
        s.errorReports.add(f.toJson().put("Date", now()));
        return ok(null);
    }

    JSONObject passwordRequest(Multipart f) throws JSONException {
        JSONObject u = s.userByLogin(f.get("Username"));
        if (u == null) return err(7, "No user with this e-mail or user name.");
        String code = s.newCode(6);
        s.resetCodes.put(u.getInt("ID"), code);
        mail(u.optString("Email"), "Password reset code", "Your password reset code is " + code);
        return ok(new JSONObject().put("Token", code).put("UserID", u.getInt("ID")));
    }

    JSONObject setPassword(Multipart f) throws JSONException {
        JSONObject u = s.user(f.getInt("UserID", -1));
        String code = u == null ? null : s.resetCodes.get(u.getInt("ID"));
        if (code == null) return err(8, "No password reset was requested for this user.");
        String given = f.get("Token", f.get("Code"));
        if (given != null && !given.equals(code)) return err(9, "Wrong reset code.");
        if (f.get("Password", "").isEmpty()) return err(6, "Please enter a new password.");
        u.put("Password", f.get("Password"));
        s.resetCodes.remove(u.getInt("ID"));
        return ok(null);
    }

    JSONObject beacons(Multipart f) throws JSONException {
        s.beaconScans.add(f.toJson().put("Scans", array(f.get("Scans", "[]"))).put("Date", now()));
        return ok(null);
    }
}
