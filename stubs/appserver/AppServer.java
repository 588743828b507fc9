/*
 * Stand-in for the hotel's app server, which can't be had here. It answers the PHP-style endpoints
 * that iConnect calls under http://appserver.example:9001/ (a hosts file points that name at
 * 127.0.0.1), with the parameter names and JSON shapes that the app's own parsers read.
 *
 * State lives in memory, seeded from stubs/appserver/seed.txt (read relative to the working
 * directory, which is the project root). Every posting changes that state or is kept in it, and
 * prints one line on standard output; later reads are computed from the state.
 *
 * The app joins its base address and each path with a double slash ("POST //login.php"). The JDK's
 * com.sun.net.httpserver reads such a target as an authority with an empty path and answers 404
 * before any handler runs, so this serves HTTP/1.1 itself on a ServerSocket (one request per
 * connection, Content-Length bodies, "Expect: 100-continue" honoured).
 *
 * Standalone: java stubs/appserver/AppServer.java [port]      (default port 9001)
 * In tests:   AppServer server = AppServer.start(9001); ... server.postings(); server.stop();
 */
package appserver;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class AppServer {

    static final String SEED_FILE = "stubs/appserver/seed.txt";
    static final String[] RIGHTS = {"maid", "minibar", "job_dispatch", "qr_code", "photo", "adhoc_message",
            "create_job", "lostandfound", "cyvaria", "linenrecord", "adddmlog", "viewdmlog"};
    // Job status codes: CaldeZo counts status 0 as done and 7 as timed out.
    static final String JOB_PENDING = "1", JOB_DONE = "0", JOB_TIMED_OUT = "7";
    // Lost item status codes: LostAndFound.ItemsAdapter shows "1" as NOT CLAIM, anything else as CLAIMED.
    static final String NOT_CLAIMED = "1", CLAIMED = "0";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ServerSocket listener;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> postings = new ArrayList<>();

    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, String> minibarItems = new LinkedHashMap<>();   // name -> price
    private final Map<String, String> linenItems = new LinkedHashMap<>();     // id -> description
    private final List<String> properties = new ArrayList<>(), departments = new ArrayList<>();
    private final List<String> groups = new ArrayList<>(), floors = new ArrayList<>();
    private final Map<String, Pager> pagers = new LinkedHashMap<>();
    private final Map<String, String> jobDepartments = new LinkedHashMap<>(); // description -> runner
    private final List<JobType> jobTypes = new ArrayList<>();
    private final List<Area> areas = new ArrayList<>();
    private final TreeMap<Integer, Job> jobs = new TreeMap<>();
    private final List<RosterEntry> roster = new ArrayList<>();
    private final TreeMap<Integer, LostItem> lostItems = new TreeMap<>();
    private final TreeMap<Integer, String> rsClasses = new TreeMap<>();       // room status right -> flags
    private final Map<String, List<String>> rsLabels = new LinkedHashMap<>(); // language -> 7 labels
    private final List<String> rsValues = new ArrayList<>();
    private final Map<String, String> devices = new LinkedHashMap<>();        // user -> regId of last login
    private final Map<String, String> pagerStatus = new LinkedHashMap<>();    // maid id -> Online/Offline
    private final Map<String, List<Map<String, Object>>> kept = new LinkedHashMap<>(); // kind -> records

    private AppServer(int port, Path seed) throws IOException {
        load(seed);
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        executor.execute(this::acceptLoop);
    }

    public static AppServer start(int port) throws IOException {
        return new AppServer(port, Paths.get(SEED_FILE));
    }

    public void stop() {
        executor.shutdownNow();
        try {
            listener.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The accept loop holds the port until it has left accept: wait, so that the port
            // refuses connections once stop returns.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized List<String> postings() {
        return new ArrayList<>(postings);
    }

    /** Changes a seeded setting, for example postingMode, while the server runs. */
    public synchronized void setSetting(String name, String value) {
        settings.put(name, value);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9001;
        start(port);
        System.err.println("App server stand-in listening on http://127.0.0.1:" + port + "/");
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                try {
                    executor.execute(() -> serve(socket));
                } catch (RejectedExecutionException e) {
                    socket.close(); // accepted while stopping: closed rather than left unanswered
                }
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            // An empty first line ends the connection with no reply. HTTP/1.1 servers are expected
            // to skip at least one empty line sent before the request line instead.
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
                out.flush();
            }
            // Only a Content-Length body is read here. Every HTTP/1.1 server must decode a body
            // sent with chunked transfer coding, but this one leaves it unread, so its form
            // parameters are lost and the request is answered as if it had none. A Content-Length
            // that is no number throws NumberFormatException, which is caught at the end of serve.
            // The connection then closes with no reply, where HTTP/1.1 requires a 400 answer.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1].replaceFirst("^[a-zA-Z]+://[^/]*", "") : "/";
            int query = target.indexOf('?');
            String name = (query < 0 ? target : target.substring(0, query)).replaceAll("^/+", "");
            Map<String, List<String>> values = new HashMap<>();
            parseForm(query < 0 ? "" : target.substring(query + 1), values);
            parseForm(new String(body, UTF_8), values);
            String reply, status = "200 OK";
            try {
                synchronized (this) {
                    reply = answer(name, new Params(values));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = "Error " + e;
                status = "500 Internal Server Error";
            }
            if (reply == null) {
                reply = "Unknown endpoint " + name;
                status = "404 Not Found";
            }
            byte[] bytes = reply.getBytes(UTF_8);
            String type = reply.startsWith("{") ? "application/json" : "text/plain";
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "; charset=UTF-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** One header line without its line end, or null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return b == -1 && line.size() == 0 ? null : line.toString(ISO_8859_1).replaceAll("\r$", "");
    }

    static void parseForm(String text, Map<String, List<String>> values) {
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
                values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
    }

    /** Request parameters from the query string and the form body together. */
    record Params(Map<String, List<String>> values) {
        String get(String key) {
            List<String> list = values.get(key);
            return list == null || list.isEmpty() ? "" : list.get(0).trim();
        }

        List<String> all(String key) {
            return values.getOrDefault(key, List.of());
        }
    }

    private String answer(String name, Params p) {
        switch (name) {
            case "login.php": return login(p);
            case "checkversion.php": return checkVersion(p.get("version"));
            case "setting.php":
                return data(List.of(row("dutyControl", setting("dutyControl"),
                        "multiProperty", setting("multiProperty"))));
            case "getMaidRight.php": return maidRight(p.get("maid_id"));
            case "setPagerStatus.php": return setPagerStatus(p);
            case "getRoomStatus.php": return roomStatus(p.get("runnerID"));
            case "getGuestName.php": return guestNames(p.get("room_no"));
            case "getRoomNumberByNameGet.php": return roomsByGuest(p.get("guestName"), p.get("runnerID"));
            case "CheckGuestName.php": return checkGuestName(p.get("RoomNumber"));
            case "checkroomnumber.php":
            case "CheckRoom.php":
                return rooms.containsKey(p.get("RoomNumber")) ? "Found" : "NOT Found";
            case "getRoomStatusSetting.php": return roomStatusSetting();
            case "checkpostingmode.php": return setting("postingMode");
            case "get_minibar_items_android.php": return minibarItems();
            case "getlinenitem.php": return linenItems();
            case "posting.php": return posting(p);
            case "posting_linen.php": return postingLinen(p);
            case "getProperty.php": return wrap("property", names("sProperty", properties));
            case "getDepartment.php": return wrap("department", names("sDepartment", departments));
            case "getAllPager.php": return allPagers();
            case "getGroupPager.php": return wrap("pager", names("sGroupName", groups));
            case "getJobDepartment.php":
                return wrap("department", names("Description", List.copyOf(jobDepartments.keySet())));
            case "getJobInfoWithSearch.php": return jobInfo(p.get("words"));
            case "getFloor.php": return wrap("Floor", names("Floor", floors));
            case "getComAreaInfo.php": return commonAreas();
            case "getPendingJobCount.php": return String.valueOf(jobsOf(p.get("runnerID"), true).size());
            case "getDoneJobCount.php": return doneJobCount(p.get("runnerID"));
            case "getPendingJob.php": return jobList(jobsOf(p.get("runnerID"), true));
            case "getDoneJob.php": return jobList(jobsOf(p.get("runnerID"), false));
            case "getDutyRoster.php": return dutyRoster(p.get("runnerID"));
            case "getLostAndFound.php": return lostAndFound();
            case "posting_lostandfound.php": return postingLostAndFound(p);
            case "posting_adhoc.php": return postingAdhoc(p);
            case "posting_job.php": return postingJob(p);
            case "posting_debugLog.php": return postingDebugLog(p);
            case "ACKJobMessage.php": return ackJobMessage(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- login, version, rights

    private String login(Params p) {
        User user = users.get(p.get("username"));
        String result;
        if (user == null || !user.password().equals(p.get("userpass"))) {
            result = "Rejected";
        } else if (!user.approved()) {
            result = "Not approved";
        } else {
            devices.put(user.id(), p.get("regId"));
            result = "Accept";
        }
        record("login.php", result, "username", p.get("username"), "regId", p.get("regId"),
                "deviceType", p.get("deviceType"));
        // RegisterUser compares response.substring(2) with "Accept".
        return result.equals("Accept") ? "OK" + result : result;
    }

    private String checkVersion(String version) {
        try {
            if (compareVersions(version, setting("lowestVersion")) < 0) {
                return "Mandatory";
            }
            return compareVersions(version, setting("currentVersion")) >= 0 ? "Accept" : "Optional";
        } catch (NumberFormatException e) {
            return "Mandatory";
        }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int m = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int n = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (m != n) {
                return Integer.compare(m, n);
            }
        }
        return 0;
    }

    private String maidRight(String maidId) {
        User user = users.get(maidId);
        Map<String, Object> rights = new LinkedHashMap<>();
        for (String right : RIGHTS) {
            rights.put(right, user == null ? "0" : user.rights().getOrDefault(right, "0"));
        }
        return data(user == null ? List.of() : List.of(rights));
    }

    private String setPagerStatus(Params p) {
        String maid = p.get("maid_id"), status = p.get("maid_status");
        boolean ok = !maid.isEmpty() && !status.isEmpty();
        if (ok) {
            pagerStatus.put(maid, status);
        }
        return record("setPagerStatus.php", ok ? "Success" : "Fail", "maid_id", maid, "maid_status", status);
    }

    // ---------------------------------------------------------------- rooms and guests

    private String roomStatus(String runner) {
        return data(rooms.values().stream().filter(r -> runner.isEmpty() || r.maid.equals(runner))
                .map(r -> row("room", r.number, "datetime", r.datetime, "RoomStatus", r.status, "maid_id", r.maid,
                        "VIP", r.vip, "current", r.current, "name", r.guest())).toList());
    }

    private String guestNames(String roomNo) {
        Room room = rooms.get(roomNo);
        return data(names("guestname", room == null ? List.of() : room.guests));
    }

    /** The main guest of a room, or "" for a vacant or unknown room. */
    private String guestOf(String roomNo) {
        Room room = rooms.get(roomNo);
        return room == null ? "" : room.guest();
    }

    private String roomsByGuest(String name, String runner) {
        boolean ownRoomsOnly = setting("multiProperty").equals("1") && !runner.isEmpty();
        return data(rooms.values().stream().filter(r -> !ownRoomsOnly || r.maid.equals(runner))
                .flatMap(r -> r.guests.stream().filter(guest -> guest.toLowerCase().contains(name.toLowerCase()))
                        .map(guest -> row("roomno", r.number, "guestname", guest))).toList());
    }

    /** PostRoomStatus takes an empty reply for a wrong room, so a known room without a guest says so. */
    private String checkGuestName(String roomNo) {
        return !rooms.containsKey(roomNo) ? "" : rooms.get(roomNo).guests.isEmpty() ? "Vacant" : guestOf(roomNo);
    }

    private String roomStatusSetting() {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> classes = new ArrayList<>();
        for (int i = 0; !rsClasses.isEmpty() && i <= rsClasses.lastKey(); i++) {
            classes.add(rsClasses.getOrDefault(i, "0000000"));
        }
        out.put("rsclass", classes);
        rsLabels.forEach((language, labels) -> out.put("rslabels_" + language, List.of(numbered(labels))));
        out.put("rsvalues", List.of(numbered(rsValues)));
        return json(out);
    }

    static Map<String, Object> numbered(List<String> list) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            out.put(String.valueOf(i + 1), list.get(i));
        }
        return out;
    }

    // ---------------------------------------------------------------- postings for rooms

    private String posting(Params p) {
        String mode = p.get("mode"), roomNo = p.get("room_no"), maid = p.get("maid_id"), task = p.get("room_task");
        Room room = rooms.get(roomNo);
        boolean ok = room != null;
        switch (mode) {
            case "maid_status": {
                String code = p.get("status_code"), before = ok ? room.status : "";
                ok &= rsValues.contains(code);
                if (ok) {
                    room.status = code;
                    room.datetime = now();
                }
                return record("posting.php", ok ? "Success" : "Fail", "mode", mode, "room_no", roomNo,
                        "status_code", code, "was", before, "maid_id", maid, "room_task", task,
                        "progress", ok ? markTask(maid, roomNo, task) : "");
            }
            case "minibar_item":
            case "minibar_total": {
                String items = "", total = p.get("item_charge");
                if (mode.equals("minibar_item")) {
                    List<String> names = p.all("item_name[]"), quantities = p.all("item_qty[]");
                    List<String> lines = new ArrayList<>();
                    double sum = 0;
                    ok &= !names.isEmpty() && names.size() == quantities.size();
                    for (int i = 0; ok && i < names.size(); i++) {
                        String price = minibarItems.get(names.get(i));
                        double qty = number(quantities.get(i));
                        ok = price != null && qty > 0;
                        sum += ok ? Double.parseDouble(price) * qty : 0;
                        lines.add(names.get(i) + " x" + quantities.get(i));
                    }
                    items = String.join(", ", lines);
                    total = String.valueOf(sum);
                } else {
                    try {
                        ok &= Double.parseDouble(total) >= 0;
                    } catch (NumberFormatException e) {
                        // The charge goes into a numeric column, so one that is no number fails the
                        // insert: the server prints the posting and answers 500.
                        record("posting.php", "Error", "mode", mode, "room_no", roomNo, "total", total, "maid_id", maid);
                        throw e;
                    }
                }
                keepIf(ok, "minibar", "room_no", roomNo, "items", items, "total", total, "maid_id", maid,
                        "time", now());
                return record("posting.php", ok ? "Success" : "Fail", "mode", mode, "room_no", roomNo,
                        "items", items, "total", total, "maid_id", maid, "room_task", task,
                        "progress", ok ? markTask(maid, roomNo, task) : "");
            }
            case "housekeeping": {
                String status = p.get("status"), duty = status.equals("1") ? "In" : status.equals("2") ? "Exit" : "";
                ok &= !duty.isEmpty();
                keepIf(ok, "duty", "room_no", roomNo, "duty", duty, "maid_id", maid, "time", now());
                return record("posting.php", ok ? "Success" : "Fail", "mode", mode, "room_no", roomNo,
                        "status", status, "duty", duty, "maid_id", maid);
            }
            default:
                return record("posting.php", "Fail", "mode", mode, "room_no", roomNo, "maid_id", maid);
        }
    }

    private String postingLinen(Params p) {
        String roomNo = p.get("room_no"), maid = p.get("maid_id"), task = p.get("room_task");
        List<String> ids = p.all("item_id[]"), quantities = p.all("item_qty[]"), lines = new ArrayList<>();
        boolean ok = rooms.containsKey(roomNo) && !ids.isEmpty() && ids.size() == quantities.size();
        for (int i = 0; ok && i < ids.size(); i++) {
            String item = linenItems.get(ids.get(i));
            double qty = number(quantities.get(i));
            ok = item != null && qty > 0;
            lines.add((item == null ? ids.get(i) : item) + " x" + quantities.get(i));
        }
        String items = String.join(", ", lines);
        keepIf(ok, "linen", "room_no", roomNo, "items", items, "maid_id", maid, "time", now());
        return record("posting_linen.php", ok ? "Success" : "Fail", "room_no", roomNo, "items", items,
                "maid_id", maid, "room_task", task, "progress", ok ? markTask(maid, roomNo, task) : "");
    }

    /** Marks a task of the maid's roster entry for the room as done; returns that entry's progress. */
    private String markTask(String maid, String roomNo, String task) {
        String progress = "";
        for (RosterEntry entry : roster) {
            if (entry.runner().equals(maid) && entry.room().equals(roomNo) && entry.tasks().containsKey(task)) {
                entry.tasks().put(task, true);
                progress = entry.progress();
            }
        }
        return progress;
    }

    /** The number in the text, or -1 when it is none. */
    static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String minibarItems() {
        return wrap("datas", minibarItems.entrySet().stream()
                .map(e -> row("itemName", e.getKey(), "price", e.getValue())).toList());
    }

    private String linenItems() {
        return wrap("item", linenItems.entrySet().stream()
                .map(e -> row("itemId", e.getKey(), "itemDesc", e.getValue())).toList());
    }

    // ---------------------------------------------------------------- people, jobs and places

    private String allPagers() {
        return wrap("pager", pagers.values().stream().map(pager -> row("ID", pager.id(), "sPagingName", pager.name(),
                "sProperty", pager.property(), "sDepartment", pager.department())).toList());
    }

    private String jobInfo(String words) {
        return wrap("AllJobInfo", jobTypes.stream()
                .filter(type -> type.detail().toLowerCase().contains(words.toLowerCase()))
                .map(type -> row("ID", type.id(), "sJobGroup", type.group(), "JobDetail", type.detail(),
                        "sJobCode", type.code(), "description", type.department())).toList());
    }

    private String commonAreas() {
        return wrap("CommonAreaInfo", areas.stream().map(area -> row("ID", area.id(), "LocationID", area.locationId(),
                "Floor", area.floor(), "Location", area.location(), "sProperty", area.property())).toList());
    }

    /** The runner's pending jobs, or the done and timed-out ones. */
    private List<Job> jobsOf(String runner, boolean pending) {
        return jobs.values().stream().filter(job -> job.runner().equals(runner)
                && pending != (job.status().equals(JOB_DONE) || job.status().equals(JOB_TIMED_OUT))).toList();
    }

    private String doneJobCount(String runner) {
        List<Job> finished = jobsOf(runner, false);
        long timedOut = finished.stream().filter(job -> job.status().equals(JOB_TIMED_OUT)).count();
        return timedOut + "/" + (finished.size() - timedOut);
    }

    private String jobList(List<Job> list) {
        return data(list.stream().map(job -> row("nJobID", String.valueOf(job.id()), "dtAddedDate", job.added(),
                "nStatus", job.status(), "sRoomNo", job.room(), "sGuestName", guestOf(job.room()),
                "sRemarks", job.remarks(), "nPicture", job.picture())).toList());
    }

    private String postingJob(Params p) {
        String mode = p.get("locationMode"), place = p.get("room"), maid = p.get("maid_id");
        // A room number, or the location id of a common area, which the job then names.
        String where = mode.equals("Room") && rooms.containsKey(place) ? place : !mode.equals("CommonArea") ? null
                : areas.stream().filter(area -> area.locationId().equals(place)).map(Area::location)
                        .findFirst().orElse(null);
        // One job, or several when the ids and codes come comma-joined.
        String[] ids = p.get("jobId").split("\\s*,\\s*"), codes = p.get("jobCode").split("\\s*,\\s*");
        List<JobType> picked = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i], code = i < codes.length ? codes[i] : "";
            picked.add(jobTypes.stream().filter(type -> type.id().equals(id) || type.code().equals(code))
                    .findFirst().orElse(null));
        }
        boolean ok = where != null && !picked.contains(null);
        List<String> created = new ArrayList<>();
        for (int i = 0; ok && i < picked.size(); i++) {
            JobType type = picked.get(i);
            String runner = jobDepartments.getOrDefault(type.department(), maid);
            Job job = new Job(jobs.isEmpty() ? 1 : jobs.lastKey() + 1, runner, JOB_PENDING, now(), where,
                    type.detail(), "0");
            jobs.put(job.id(), job);
            created.add(job.id() + " for " + job.runner());
        }
        return record("posting_job.php", ok ? "Success" : "Fail", "jobId", p.get("jobId"), "jobCode", p.get("jobCode"),
                "room", place, "locationMode", mode, "maid_id", maid, "created", String.join(", ", created));
    }

    /** The runner's roster; status, guest name and guest count come from the room as it is now. */
    private String dutyRoster(String runner) {
        return data(roster.stream().filter(e -> e.runner().equals(runner)).map(e -> row("id", e.id(),
                "roomNumber", e.room(), "guestCount", String.valueOf(rooms.get(e.room()).guests.size()),
                "status", rooms.get(e.room()).status, "workDate", e.workDate(), "checkin", e.checkin(),
                "checkout", e.checkout(), "name", guestOf(e.room()), "active", e.active(), "remark", e.remark(),
                "progressStatus", e.progress())).toList());
    }

    private String lostAndFound() {
        return data(lostItems.values().stream().map(item -> row("itemId", String.valueOf(item.id()),
                "itemDesc", item.desc(), "location", item.location(), "status", item.status(),
                "datetime", item.datetime(), "numberofphoto", item.photos())).toList());
    }

    private String postingLostAndFound(Params p) {
        String desc = p.get("lostItem"), location = p.get("location"), maid = p.get("maid_id"), id = "";
        boolean ok = !desc.isEmpty() && !location.isEmpty();
        if (ok) {
            LostItem item = new LostItem(lostItems.isEmpty() ? 1 : lostItems.lastKey() + 1, desc, location,
                    NOT_CLAIMED, now(), "0");
            lostItems.put(item.id(), item);
            id = String.valueOf(item.id());
        }
        return record("posting_lostandfound.php", ok ? "Success" : "Fail", "lostItem", desc, "location", location,
                "maid_id", maid, "itemId", id);
    }

    private String postingAdhoc(Params p) {
        String message = p.get("message"), maid = p.get("maid_id");
        List<String> recipients = new ArrayList<>();
        boolean ok = !message.isEmpty();
        for (String id : p.get("pagerIds").split("\\s*,\\s*")) {
            if (!id.isEmpty()) {
                Pager pager = pagers.get(id);
                ok &= pager != null;
                recipients.add(pager == null ? "?" + id : pager.name());
            }
        }
        for (String group : p.get("groups").split("\\s*,\\s*")) {
            if (!group.isEmpty()) {
                ok &= groups.contains(group);
                recipients.add(groups.contains(group) ? group : "?" + group);
            }
        }
        ok &= !recipients.isEmpty();
        keepIf(ok, "adhoc", "message", message, "recipients", String.join(", ", recipients), "maid_id", maid,
                "time", now());
        return record("posting_adhoc.php", ok ? "Success" : "Fail", "message", message, "pagerIds", p.get("pagerIds"),
                "groups", p.get("groups"), "maid_id", maid, "to", String.join(", ", recipients));
    }

    private String postingDebugLog(Params p) {
        List<Map<String, Object>> rows;
        try {
            rows = readRows(p.get("debugLog"));
        } catch (RuntimeException e) {
            rows = null;
        }
        if (rows != null) {
            kept.computeIfAbsent("debug", k -> new ArrayList<>()).addAll(rows);
        }
        return record("posting_debugLog.php", rows != null ? "Success" : "Fail",
                "rows", rows == null ? "" : String.valueOf(rows.size()));
    }

    private String ackJobMessage(Params p) {
        String msgid = p.get("msgid"), maid = p.get("maid_id");
        boolean ok = !msgid.isEmpty();
        keepIf(ok, "ack", "msgid", msgid, "maid_id", maid, "time", now());
        return record("ACKJobMessage.php", ok ? "Success" : "Fail", "msgid", msgid, "maid_id", maid);
    }

    // ---------------------------------------------------------------- records and JSON

    /** Prints one line for a posting, adds it to postings(), and returns the result as the reply. */
    private String record(String endpoint, String result, String... pairs) {
        StringBuilder line = new StringBuilder(endpoint);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String value = pairs[i + 1].replaceAll("\\s+", " ");
            if (!value.isEmpty()) {
                line.append(' ').append(pairs[i]).append('=').append(value.contains(" ") ? "\"" + value + "\"" : value);
            }
        }
        line.append(" -> ").append(result);
        postings.add(line.toString());
        System.out.println(line);
        return result;
    }

    /** Keeps a record of an accepted posting. */
    private void keepIf(boolean ok, String kind, String... pairs) {
        if (ok) {
            kept.computeIfAbsent(kind, k -> new ArrayList<>()).add(row(pairs));
        }
    }

    private String setting(String name) {
        return settings.getOrDefault(name, "");
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static Map<String, Object> row(String... pairs) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            row.put(pairs[i], pairs[i + 1]);
        }
        return row;
    }

    static List<Map<String, Object>> names(String key, List<String> values) {
        return values.stream().map(value -> row(key, value)).toList();
    }

    static String data(List<?> rows) {
        return wrap("data", rows);
    }

    static String wrap(String key, List<?> rows) {
        return json(Map.of(key, rows));
    }

    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map || value instanceof List) {
            boolean isMap = value instanceof Map;
            out.append(isMap ? '{' : '[');
            for (Object element : isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "");
                if (element instanceof Map.Entry) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) element;
                    out.append(json(e.getKey())).append(':').append(json(e.getValue()));
                } else {
                    out.append(json(element));
                }
            }
            return out.append(isMap ? '}' : ']').toString();
        }
        out.append('"');
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else {
                out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }

    static final Pattern JSON_TOKEN = Pattern.compile("\"(?:\\\\.|[^\"\\\\])*\"|[\\[\\]{}:,]|[^\\s\\[\\]{}:,\"]+|\\S");
    static final Pattern JSON_ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    /** Reads a JSON array of flat objects, as MainActivity.PostDebugLog sends; throws on other text. */
    static List<Map<String, Object>> readRows(String text) {
        List<String> t = new ArrayList<>();
        for (Matcher m = JSON_TOKEN.matcher(text); m.find(); ) {
            t.add(m.group());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        int i = expect(t, 0, "[");
        while (!t.get(i).equals("]")) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (i = expect(t, i, "{"); !t.get(i).equals("}"); i = t.get(i + 3).equals(",") ? i + 4 : i + 3) {
                row.put(jsonValue(t.get(i)), jsonValue(t.get(expect(t, i + 1, ":"))));
            }
            rows.add(row);
            i = t.get(i + 1).equals(",") ? i + 2 : i + 1;
        }
        if (i != t.size() - 1) {
            throw new IllegalArgumentException("text after the array");
        }
        return rows;
    }

    static int expect(List<String> tokens, int i, String token) {
        if (!tokens.get(i).equals(token)) {
            throw new IllegalArgumentException("expected " + token + " but found " + tokens.get(i));
        }
        return i + 1;
    }

    /** A string or a number, true, false or null (as text) token. */
    static String jsonValue(String token) {
        if (token.length() > 1 && token.startsWith("\"") && token.endsWith("\"")) {
            return JSON_ESCAPE.matcher(token.substring(1, token.length() - 1)).replaceAll(m -> Matcher.quoteReplacement(
                    m.group(1).length() > 1 ? String.valueOf((char) Integer.parseInt(m.group(1).substring(1), 16))
                    : "bfnrt".contains(m.group(1)) ? String.valueOf("\b\f\n\r\t".charAt("bfnrt".indexOf(m.group(1))))
                    : m.group(1)));
        }
        if ("[]{}:,\"".contains(token)) {
            throw new IllegalArgumentException("expected a value but found " + token);
        }
        return token;
    }

    // ---------------------------------------------------------------- seed

    private void load(Path file) throws IOException {
        int number = 0;
        for (String line : Files.readAllLines(file, UTF_8)) {
            number++;
            if (line.isBlank() || line.strip().startsWith("#")) {
                continue;
            }
            String[] f = line.strip().split("\\s*\\|\\s*", -1);
            try {
                loadRecord(f);
            } catch (RuntimeException e) {
                throw new IOException(file + " line " + number + ": " + e, e);
            }
        }
    }

    private void loadRecord(String[] f) {
        switch (f[0]) {
            case "setting": settings.put(f[1], f[2]); break;
            case "user": users.put(f[1], new User(f[1], f[2], f[3].equals("yes"), rights(f[4]))); break;
            case "room": rooms.put(f[1], new Room(f)); break;
            case "guest": roomOf(f[1]).guests.add(f[2]); break;
            case "minibar": minibarItems.put(f[1], String.valueOf(Double.parseDouble(f[2]))); break;
            case "linen": linenItems.put(f[1], f[2]); break;
            case "property": properties.add(f[1]); break;
            case "department": departments.add(f[1]); break;
            case "pager": pagers.put(f[1], new Pager(f[1], f[2], f[3], f[4])); break;
            case "group": groups.add(f[1]); break;
            case "jobdept": jobDepartments.put(f[1], f[2]); break;
            case "jobtype": jobTypes.add(new JobType(f[1], f[2], f[3], f[4], f[5])); break;
            case "floor": floors.add(f[1]); break;
            case "area": areas.add(new Area(f[1], f[2], f[3], f[4], f[5])); break;
            case "job": addJob(f); break;
            case "roster": addRosterEntry(f); break;
            case "lost": addLostItem(f); break;
            case "rsclass": rsClasses.put(Integer.parseInt(f[1]), f[2]); break;
            case "rslabels": rsLabels.put(f[1], List.of(f).subList(2, 9)); break;
            case "rsvalues": rsValues.addAll(List.of(f).subList(1, 8)); break;
            default: throw new IllegalArgumentException("unknown record type " + f[0]);
        }
    }

    static Map<String, String> rights(String text) {
        Map<String, String> rights = new HashMap<>();
        for (String right : text.split("\\s*,\\s*")) {
            String[] kv = right.split("\\s*=\\s*");
            rights.put(kv[0], kv[1]);
        }
        return rights;
    }

    private void addJob(String[] f) {
        String status = Map.of("pending", JOB_PENDING, "done", JOB_DONE, "timeout", JOB_TIMED_OUT)
                .getOrDefault(f[3], f[3]);
        jobs.put(Integer.parseInt(f[1]), new Job(Integer.parseInt(f[1]), f[2], status, f[4], f[5], f[6], f[7]));
    }

    private void addRosterEntry(String[] f) {
        roomOf(f[3]);
        Map<String, Boolean> tasks = new LinkedHashMap<>();
        for (String task : f[9].split("\\s*,\\s*")) {
            tasks.put(task, false);
        }
        roster.add(new RosterEntry(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], tasks));
    }

    private void addLostItem(String[] f) {
        String status = Map.of("CLAIMED", CLAIMED, "NOT CLAIM", NOT_CLAIMED).getOrDefault(f[4], f[4]);
        lostItems.put(Integer.parseInt(f[1]), new LostItem(Integer.parseInt(f[1]), f[2], f[3], status, f[5], f[6]));
    }

    private Room roomOf(String number) {
        Room room = rooms.get(number);
        if (room == null) {
            throw new IllegalArgumentException("room " + number + " is not seeded before this line");
        }
        return room;
    }

    record User(String id, String password, boolean approved, Map<String, String> rights) { }
    record Pager(String id, String name, String property, String department) { }
    record JobType(String id, String group, String detail, String code, String department) { }
    record Area(String id, String locationId, String floor, String location, String property) { }
    record Job(int id, String runner, String status, String added, String room, String remarks, String picture) { }
    record LostItem(int id, String desc, String location, String status, String datetime, String photos) { }

    record RosterEntry(String id, String runner, String room, String workDate, String checkin, String checkout,
                       String active, String remark, Map<String, Boolean> tasks) {
        /** For example "roomstatus:done,minibar:pending,linen:pending". */
        String progress() {
            List<String> parts = new ArrayList<>();
            tasks.forEach((task, done) -> parts.add(task + ":" + (done ? "done" : "pending")));
            return String.join(",", parts);
        }
    }

    /** A room; its status and the time of the last change follow the postings. */
    static final class Room {
        final String number, maid, vip, current;
        final List<String> guests = new ArrayList<>();
        String status, datetime;

        Room(String[] f) {
            number = f[1];
            status = f[2];
            maid = f[3];
            vip = f[4];
            current = f[5];
            datetime = f[6];
        }

        String guest() {
            return guests.isEmpty() ? "" : guests.get(0);
        }
    }
}
