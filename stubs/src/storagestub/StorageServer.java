/*
 * StorageServer: a stand-in for the storage service the app talks to, for tests and the start
 * command. It serves the client's protocol (accounts, backup set and listings, chunked upload,
 * download, folders, shares, daily hit) on 127.0.0.1 at a free port, keeps its state in memory
 * and the stored file bodies in a temporary folder. The protocol is the one the client in
 * src/main speaks (httplib/HttpConnManager.java and its parsers and entities).
 */
package storagestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory storage server. {@link #start()} starts the one instance of this class loader and
 * {@link #baseUrl()} is the URL to give the app (Auth's UrlBase is the same URL). Accounts,
 * folders, files and shares are made through the protocol only; {@link #setLimit(long)} sets the
 * storage limit of every account and {@link #hits(String)} counts the SendLog calls of a login.
 */
public final class StorageServer {

    /** Storage limit of an account unless changed: 5 GiB, or the system property storagestub.limit. */
    public static final long DEFAULT_LIMIT = Long.getLong("storagestub.limit", 5L << 30);

    private static final String NS = "http://api.ovb.dalrera.com/";
    private static final String XML = "text/xml; charset=utf-8";
    /** CU keys the client passes through escapeHtml before encoding (P, HWID, Host, User, paths, names). */
    private static final Set<String> ESCAPED = Set.of("P", "HWID", "Host", "User", "Path", "SrcPath",
            "TrgPath", "Root", "NewName");
    private static final long UPLOAD_IDLE_MS = 60 * 60 * 1000L;

    private static StorageServer instance;
    private static volatile long limit = DEFAULT_LIMIT;

    private final HttpServer http;
    private final File dir;
    private final String base;

    private final Map<String, User> users = new HashMap<>();          // by lower-case e-mail
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();  // active shares by id
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();        // SendLog calls by lower-case LOG
    private int seq;       // node and share ids
    private int bsiSeq;    // backup set ids

    /** Starts the server, or returns the one already started in this class loader. */
    public static synchronized StorageServer start() {
        if (instance == null) {
            try {
                instance = new StorageServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    /** "http://127.0.0.1:port/", ending with '/'. */
    public String baseUrl() {
        return base;
    }

    /** Sets the storage limit in bytes that every account has from now on (checked on upload, reported by Auth and GetBackupSet). */
    public static void setLimit(long bytes) {
        limit = bytes;
    }

    public static long getLimit() {
        return limit;
    }

    /** Number of SendLog (daily hit) calls whose LOG is this e-mail (case-insensitive); "" counts those without a login. */
    public synchronized int hits(String email) {
        return hits.getOrDefault(lower(email), 0);
    }

    private StorageServer() throws IOException {
        dir = Files.createTempDirectory("storagestub").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(dir)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "storagestub");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread inherits daemon status from the thread that starts it.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // ---------------------------------------------------------------- model

    private static final class User {
        String email, password;
        int bsi;
        Node root;
        long cc, changed;                     // change counter and time of the last change
        final List<Share> shares = new ArrayList<>();
    }

    private static final class Node {
        String id, name, md5, cdate, mdate;
        Node parent;
        boolean dir, deleted;
        long size, modified, cc;
        File blob;
        Share share;
        final List<Node> kids = new ArrayList<>();
    }

    private static final class Share {
        String id, name, pwd;
        User owner;
        Node folder;
        boolean notify, notify2, active = true;
        final Map<String, Member> members = new LinkedHashMap<>();   // by lower-case e-mail
    }

    /** An invitation (accepted false) or a receiver (accepted true, after ShareAuth). */
    private static final class Member {
        String email;
        int access, sent = 1;
        boolean accepted, notify, notify2;
    }

    /** A token: an account's (share null) or a receiver's for one share (key = its member key). */
    private record Session(User user, Share share, String key) {
    }

    private static final class Upload {
        String id, name, md5, cdate, mdate;
        User owner;
        Node dir;
        long size, received, touched;
        File tmp;
        MessageDigest digest;   // MD5 of the bytes received so far
    }

    /** An application status ending a call, sent as Status (or as the HTTP code of a download). */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String status;
        final int code;

        Fail(String status, int code) {
            super(status, null, false, false);
            this.status = status;
            this.code = code;
        }

        Fail(String status) {
            this(status, 400);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = lower(ex.getRequestURI().getRawPath().replaceFirst("^/+", ""));
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("api/upl.svc")) {
                upload(ex);
            } else if (path.equals("dnl.aspx")) {
                download(ex, q);
            } else if (path.equals("api/bcont.aspx/getbackupcontent") || path.equals("api/scont.aspx/getsharecontent")) {
                listing(ex, q, path.startsWith("api/scont"));
            } else if (path.startsWith("api/client.asmx/")) {
                String reply;
                synchronized (this) {
                    try {
                        reply = call(path.substring(16), q);
                    } catch (Fail f) {
                        reply = xml(f.status, "", null);
                    }
                }
                if (reply == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "Unknown method");
                } else {
                    send(ex, 200, XML, reply);
                }
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    m.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
                }
            }
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail("InvalidParams");
        }
    }

    /** Decodes CU/TBCU/CR: Base64 of "k=v&amp;..." with form-encoded keys and values; unescapes the HTML-escaped keys. */
    private static Map<String, String> cu(String value) {
        if (value == null) {
            throw new Fail("InvalidParams");
        }
        String text;
        try {
            // a '+' sent unencoded in a query string arrives as a space
            text = new String(java.util.Base64.getDecoder().decode(value.trim().replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail("InvalidParams");
        }
        Map<String, String> m = query(text);
        m.replaceAll((k, v) -> ESCAPED.contains(k) ? StringEscapeUtils.unescapeHtml(v) : v);
        return m;
    }

    /** The value, or null when absent or empty. */
    private static String opt(Map<String, String> m, String key) {
        String v = m.get(key);
        return v == null || v.isEmpty() ? null : v;
    }

    private static String req(Map<String, String> m, String key) {
        String v = opt(m, key);
        if (v == null) {
            throw new Fail("InvalidParams");
        }
        return v;
    }

    private static long num(Map<String, String> m, String key, long dflt) {
        String v = opt(m, key);
        try {
            return v == null ? dflt : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail("InvalidParams");
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Attributes from name/value pairs; null values are left out. */
    private static String at(Object... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                b.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]))).append('"');
            }
        }
        return b.toString();
    }

    /** A result document: everything in the client's "is" namespace, attributes unprefixed. */
    private static String xml(String status, String attrs, String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Result xmlns=\"" + NS + "\"" + at("Status", status)
                + attrs + (inner == null ? "/>" : ">" + inner + "</Result>");
    }

    // ---------------------------------------------------------------- tokens, paths, tree

    private Session session(String token) {
        Session s = token == null ? null : tokens.get(token);
        if (s == null) {
            throw new Fail("InvalidToken", 401);
        }
        if (s.share() != null && member(s) == null) {
            throw new Fail("AccessDenied", 403);     // share gone, or the receiver removed or rejected
        }
        return s;
    }

    private Session account(String token) {
        Session s = session(token);
        if (s.share() != null) {
            throw new Fail("AccessDenied", 403);
        }
        return s;
    }

    /** The accepted member behind a share token, or null when that access has ended. */
    private static Member member(Session s) {
        Member m = s.share().active ? s.share().members.get(s.key()) : null;
        return m != null && m.accepted ? m : null;
    }

    private static int access(Session s) {
        return s.share() == null ? 3 : member(s).access;
    }

    private static User owner(Session s) {
        return s.share() == null ? s.user() : s.share().owner;
    }

    private static void checkBsi(Session s, Map<String, String> cu) {
        if (!String.valueOf(owner(s).bsi).equals(req(cu, "BSI").trim())) {
            throw new Fail("InvalidParams");
        }
    }

    /** Names below the session's base folder for a path such as DEFAULT:\a\b (account) or SHARE:\a (share token). */
    private static List<String> segs(Session s, String path) {
        List<String> out = new ArrayList<>();
        for (String p : path.split("\\\\")) {
            if (!p.isEmpty()) {
                out.add(p);
            }
        }
        String root = out.isEmpty() ? "" : out.remove(0).toUpperCase(Locale.ROOT);
        boolean ok = s.share() == null ? root.equals("DEFAULT:") || root.equals("ANDROID:") : root.equals("SHARE:");
        if (!ok || out.contains(".") || out.contains("..")) {
            throw new Fail("InvalidParams");
        }
        return out;
    }

    private static Node base(Session s) {
        return s.share() == null ? s.user().root : s.share().folder;
    }

    private static Node folder(Session s, List<String> names) {
        Node n = base(s);
        for (String name : names) {
            n = child(n, name);
            if (n == null || !n.dir) {
                throw new Fail("FolderNotFound", 404);
            }
        }
        return n;
    }

    private static Node child(Node dir, String name) {
        for (Node k : dir.kids) {
            if (!k.deleted && k.name.equals(name)) {
                return k;
            }
        }
        return null;
    }

    /** The live file at a path, or Fail NotFound. */
    private static Node file(Session s, List<String> names) {
        if (names.isEmpty()) {
            throw new Fail("NotFound", 404);
        }
        Node f = child(folder(s, names.subList(0, names.size() - 1)), last(names));
        if (f == null || f.dir) {
            throw new Fail("NotFound", 404);
        }
        return f;
    }

    private static String last(List<String> names) {
        if (names.isEmpty()) {
            throw new Fail("InvalidParams");
        }
        return names.get(names.size() - 1);
    }

    /** A name the listing can carry: no separators, tabs or line breaks, no surrounding blanks. */
    private static String name(String n) {
        if (n == null || n.isEmpty() || !n.equals(n.trim()) || n.equals(".") || n.equals("..")
                || n.matches(".*[\\\\/\\t\\r\\n].*")) {
            throw new Fail("InvalidParams");
        }
        return n;
    }

    private Node add(Node dir, String name, boolean isDir) {
        dir.kids.removeIf(k -> k.deleted && k.name.equals(name));
        Node n = new Node();
        n.id = String.valueOf(++seq);
        n.name = name;
        n.dir = isDir;
        n.parent = dir;
        n.modified = System.currentTimeMillis();
        dir.kids.add(n);
        return n;
    }

    private static void touch(User u, Node n) {
        n.cc = ++u.cc;
        u.changed = System.currentTimeMillis();
    }

    /** {number of live files, their bytes} under a folder. */
    private static long[] usage(Node n) {
        long[] r = new long[2];
        for (Node k : n.kids) {
            if (k.dir) {
                long[] sub = usage(k);
                r[0] += sub[0];
                r[1] += sub[1];
            } else if (!k.deleted) {
                r[0]++;
                r[1] += k.size;
            }
        }
        return r;
    }

    private static String path(Node n) {
        return n.parent == null ? "DEFAULT:" : path(n.parent) + "\\" + n.name;
    }

    private File newBlob() {
        try {
            return File.createTempFile("blob", ".bin", dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String date(long ms) {
        return new SimpleDateFormat("yyyyMMdd H:mm:ss").format(new Date(ms));
    }

    // ---------------------------------------------------------------- client.asmx

    /** One client.asmx method; null for an unknown one. */
    private String call(String method, Map<String, String> q) {
        switch (method) {
            case "freereg": return freeReg(cu(q.get("CU")));
            case "auth": return auth(cu(q.get("CU")));
            case "shareauth": return shareAuth(cu(q.get("CU")), q.get("Token"));
            case "sendlog": {
                Map<String, String> cr = cu(q.get("CR"));
                hits.merge(lower(cr.get("LOG")), 1, Integer::sum);
                return xml("OK", "", null);
            }
            case "getbackupset": return backupSet(q.get("Token"));
            case "uploaddir": return uploadDir(session(q.get("Token")), cu(q.get("CU")));
            case "updatefile": return updateFile(session(q.get("Token")), cu(q.get("CU")));
            case "copyfile": return copyFile(session(q.get("Token")), cu(q.get("CU")));
            default:
                return shareCall(method, q);
        }
    }

    private String freeReg(Map<String, String> cu) {
        String email = req(cu, "L").trim(), password = req(cu, "P");
        if (users.containsKey(lower(email))) {
            return xml("DuplicateEmail", "", null);
        }
        User u = new User();
        u.email = email;
        u.password = password;
        u.bsi = ++bsiSeq;
        u.root = new Node();
        u.root.id = String.valueOf(++seq);
        u.root.name = "DEFAULT:";
        u.root.dir = true;
        users.put(lower(email), u);
        return xml("OK", "", null);
    }

    private String auth(Map<String, String> cu) {
        User u = users.get(lower(cu.get("L")));
        if (u == null || !u.password.equals(cu.get("P"))) {
            return xml("LoginFailed", "", null);
        }
        String token = token(new Session(u, null, null));
        return xml("OK", at("Token", token, "UrlBase", base, "Limit", limit, "BSI", u.bsi), null);
    }

    private String token(Session s) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, s);
        return t;
    }

    /** Opens a received share: the invitee becomes a receiver and gets a share token. */
    private String shareAuth(Map<String, String> cu, String token) {
        Session acc = account(token);
        Share sh = shares.get(req(cu, "SHARE_ID"));
        Member m = sh == null ? null : sh.members.get(lower(acc.user().email));
        if (m == null) {
            return xml("NotFound", "", null);
        }
        m.accepted = true;
        String st = token(new Session(acc.user(), sh, lower(acc.user().email)));
        return xml("OK", at("ShareToken", st, "UrlBase", base, "Access", m.access, "Token", token,
                "Limit", limit), null);
    }

    private String backupSet(String token) {
        Session s = session(token);
        User u = owner(s);
        long[] use = usage(u.root);
        String inner = "<BackupSet" + at("Id", u.bsi, "ChangeCounter", u.cc, "Nfiles", use[0], "Size", use[1],
                "TimeStamp", u.changed == 0 ? 0 : (u.changed + 11644473600000L) * 10000L) + "/>";
        if (s.share() == null && use[1] * 5 >= limit * 4) {
            inner += "<ApiMsg" + at("Type", use[1] >= limit ? 2 : 1) + "/>";   // 1: 80 % used, 2: limit reached
        }
        return xml("OK", at("Token", token, "Used", use[1], "Limit", limit), inner);
    }

    private String uploadDir(Session s, Map<String, String> cu) {
        checkBsi(s, cu);
        if (access(s) < 2) {
            return xml("WriteAccessDenied", "", null);
        }
        List<String> names = segs(s, req(cu, "Path"));
        String name = name(last(names));
        Node parent = folder(s, names.subList(0, names.size() - 1));
        Node n = child(parent, name);
        if (n != null && !n.dir) {
            return xml("AlreadyExists", "", null);
        }
        if (n == null) {
            n = add(parent, name, true);
            n.cdate = opt(cu, "CDate");
            touch(owner(s), n);
        }
        return xml("OK", at("NewName", name, "ChangeCounter", owner(s).cc), null);
    }

    /** Updates a file's attributes; Attrs containing '-' deletes it. */
    private String updateFile(Session s, Map<String, String> cu) {
        checkBsi(s, cu);
        boolean delete = String.valueOf(opt(cu, "Attrs")).contains("-");
        if (access(s) < (delete ? 3 : 2)) {
            return xml(delete ? "DeleteAccessDenied" : "WriteAccessDenied", "", null);
        }
        Node f = file(s, segs(s, req(cu, "Path")));
        if (!sameVersion(f, cu)) {
            return xml("VersionConflict", "", null);
        }
        if (delete) {
            f.deleted = true;
            FileUtils.deleteQuietly(f.blob);
            f.blob = null;
        } else {
            f.cdate = cu.getOrDefault("CDate", f.cdate);
            f.mdate = cu.getOrDefault("MDate", f.mdate);
        }
        touch(owner(s), f);
        return xml("OK", at("ChangeCounter", owner(s).cc), null);
    }

    private static boolean sameVersion(Node f, Map<String, String> cu) {
        String md5 = opt(cu, "MD5");
        return (md5 == null || md5.equalsIgnoreCase(f.md5)) && num(cu, "Size", f.size) == f.size;
    }

    /** Copies a file; MarkSrcDeleted=1 deletes the source (the client's rename). A taken name gets " (n)". */
    private String copyFile(Session s, Map<String, String> cu) {
        checkBsi(s, cu);
        boolean move = "1".equals(opt(cu, "MarkSrcDeleted"));
        int acc = access(s);
        if (acc < 2 || (move && acc < 3)) {
            return xml(acc < 2 ? "WriteAccessDenied" : "DeleteAccessDenied", "", null);
        }
        Node src = file(s, segs(s, req(cu, "SrcPath")));
        if (!sameVersion(src, cu)) {
            return xml("VersionConflict", "", null);
        }
        List<String> trg = segs(s, req(cu, "TrgPath"));
        String wanted = name(last(trg));
        Node dir = folder(s, trg.subList(0, trg.size() - 1));
        User u = owner(s);
        if (move && dir == src.parent && wanted.equals(src.name)) {
            return xml("OK", at("NewName", wanted), null);
        }
        if (!move && usage(u.root)[1] + src.size > limit) {
            return xml("LimitReached", "", null);
        }
        String name = wanted;
        int dot = wanted.lastIndexOf('.') > 0 ? wanted.lastIndexOf('.') : wanted.length();
        for (int i = 1; child(dir, name) != null; i++) {
            name = wanted.substring(0, dot) + " (" + i + ")" + wanted.substring(dot);
        }
        Node n = add(dir, name, false);
        n.size = src.size;
        n.md5 = src.md5;
        n.cdate = src.cdate;
        n.mdate = src.mdate;
        if (move) {
            n.blob = src.blob;
            src.blob = null;
            src.deleted = true;
            touch(u, src);
        } else {
            n.blob = newBlob();
            try {
                FileUtils.copyFile(src.blob, n.blob);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        touch(u, n);
        return xml(name.equals(wanted) ? "OK" : "OkWithRename", at("NewName", name, "ChangeCounter", u.cc), null);
    }

    // ---------------------------------------------------------------- shares

    private String shareCall(String method, Map<String, String> q) {
        Session s;
        Map<String, String> cu;
        switch (method) {
            case "beforeinvite": case "invite": case "getmyshare": case "updatemyshare": case "renameshare":
            case "unshare": case "resendinvitation": case "setreceiveraccess": case "cancelinvitation":
            case "deletereceiver": case "getrcvdshares": case "updatercvdshare": case "rejectrcvdshare":
                s = account(q.get("Token"));
                cu = cu(q.get("CU"));
                checkBsi(s, cu);
                break;
            default:
                return null;
        }
        User u = s.user();
        switch (method) {
            case "beforeinvite": {
                Node f = opt(cu, "ShareID") != null ? myShare(s, cu).folder : folder(s, segs(s, req(cu, "Path")));
                Share sh = f.share;
                int rcvrs = sh == null ? 0 : (int) sh.members.values().stream().filter(m -> m.accepted).count();
                int all = sh == null ? 0 : sh.members.size();
                return xml("OK", at("ShareID", sh == null ? "" : sh.id, "ShareName", sh == null ? freeShareName(u, f) : sh.name,
                        "Path", path(f), "NumRcpts", all, "NumRcvrs", rcvrs, "NumInv", all - rcvrs), null);
            }
            case "invite":
                return invite(s, cu);
            case "getmyshare": {
                Share sh = myShare(s, cu);
                StringBuilder r = new StringBuilder(), inv = new StringBuilder();
                for (Member m : sh.members.values()) {
                    if (m.accepted) {
                        r.append("<CReceiver").append(at("Email", m.email, "Access", m.access)).append("/>");
                    } else {
                        inv.append("<CInvitation").append(at("Email", m.email, "Status", "Pending")).append("/>");
                    }
                }
                return xml("OK", at("Token", q.get("Token")), "<MyShare" + at("ShareID", sh.id, "ShareName", sh.name,
                        "Path", path(sh.folder), "Notify", sh.notify, "Notify2", sh.notify2) + "/><Rcvrs>" + r
                        + "</Rcvrs><Invitations>" + inv + "</Invitations>");
            }
            case "updatemyshare": {
                Share sh = myShare(s, cu);
                sh.notify = flag(cu, "Notify", sh.notify);
                sh.notify2 = flag(cu, "Notify2", sh.notify2);
                return xml("OK", "", null);
            }
            case "renameshare": {
                Share sh = myShare(s, cu);
                String name = name(req(cu, "NewName"));
                for (Share o : u.shares) {
                    if (o != sh && o.name.equalsIgnoreCase(name)) {
                        return xml("NameExists", "", null);
                    }
                }
                sh.name = name;
                touch(u, sh.folder);
                return xml("OK", "", null);
            }
            case "unshare": {
                Share sh = myShare(s, cu);
                sh.active = false;
                sh.folder.share = null;
                u.shares.remove(sh);
                shares.remove(sh.id);
                touch(u, sh.folder);
                return xml("OK", "", null);
            }
            case "resendinvitation": case "setreceiveraccess": case "cancelinvitation": case "deletereceiver": {
                Share sh = myShare(s, cu);
                Member m = sh.members.get(lower(req(cu, "Email")));
                boolean wantsReceiver = method.equals("setreceiveraccess") || method.equals("deletereceiver");
                if (m == null || m.accepted != wantsReceiver) {
                    return xml("NotFound", "", null);
                }
                if (method.equals("resendinvitation")) {
                    m.sent++;
                } else if (method.equals("setreceiveraccess")) {
                    m.access = accessValue(req(cu, "Access"));
                } else {
                    sh.members.remove(lower(m.email));
                }
                return xml("OK", "", null);
            }
            case "getrcvdshares": {
                StringBuilder b = new StringBuilder("<RcvdShares>");
                rcvdNames(u).forEach((sh, name) -> {
                    Member m = sh.members.get(lower(u.email));
                    b.append("<CRcvdShare").append(at("ShareID", sh.id, "ShareName", name, "Owner", sh.owner.email,
                            "Notify", m.notify, "Notify2", m.notify2, "Perms", m.access)).append("/>");
                });
                return xml("OK", at("Token", q.get("Token")), b + "</RcvdShares>");
            }
            default: {   // updatercvdshare, rejectrcvdshare: the caller's own membership
                Share sh = shares.get(req(cu, "ShareID"));
                Member m = sh == null ? null : sh.members.get(lower(u.email));
                if (m == null) {
                    return xml("NotFound", "", null);
                }
                if (method.equals("rejectrcvdshare")) {
                    sh.members.remove(lower(u.email));
                } else {
                    m.notify = flag(cu, "Notify", m.notify);
                    m.notify2 = flag(cu, "Notify2", m.notify2);
                }
                return xml("OK", "", null);
            }
        }
    }

    /** The caller's active share named by ShareID, or else by the Path of its folder. */
    private Share myShare(Session s, Map<String, String> cu) {
        String id = opt(cu, "ShareID");
        Share sh = id != null ? shares.get(id) : folder(s, segs(s, req(cu, "Path"))).share;
        if (sh == null || sh.owner != s.user()) {
            throw new Fail("NotFound");
        }
        return sh;
    }

    private String invite(Session s, Map<String, String> cu) {
        User u = s.user();
        int access = accessValue(req(cu, "Access"));
        Map<String, String> rcpts = new LinkedHashMap<>();
        for (String r : req(cu, "Rcpts").split("[,;]")) {
            if (!r.trim().isEmpty() && !lower(r).equals(lower(u.email))) {
                rcpts.putIfAbsent(lower(r), r.trim());
            }
        }
        if (rcpts.isEmpty()) {
            throw new Fail("InvalidParams");
        }
        Share sh;
        if (opt(cu, "ShareID") != null) {
            sh = myShare(s, cu);
        } else {
            Node f = folder(s, segs(s, req(cu, "Path")));
            sh = f.share;
            if (sh == null) {
                sh = new Share();
                sh.id = String.valueOf(++seq);
                sh.name = freeShareName(u, f);
                sh.owner = u;
                sh.folder = f;
                f.share = sh;
                u.shares.add(sh);
                shares.put(sh.id, sh);
                touch(u, f);
            }
        }
        if (opt(cu, "Pwd") != null) {
            sh.pwd = opt(cu, "Pwd");
        }
        for (Map.Entry<String, String> r : rcpts.entrySet()) {
            Member m = sh.members.get(r.getKey());
            if (m == null) {
                m = new Member();
                m.email = r.getValue();
                sh.members.put(r.getKey(), m);
            }
            m.access = access;
        }
        return xml("OK", at("ShareID", sh.id, "ShareName", sh.name, "Path", path(sh.folder)), null);
    }

    /** "1".."3", or the pair "server;client" whose second part counts. */
    private static int accessValue(String v) {
        String[] parts = v.split(";");
        try {
            int a = Integer.parseInt(parts[parts.length - 1].trim());
            if (a >= 1 && a <= 3) {
                return a;
            }
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new Fail("InvalidParams");
    }

    private static boolean flag(Map<String, String> cu, String key, boolean old) {
        String v = opt(cu, key);
        return v == null ? old : v.equals("1") || v.equalsIgnoreCase("true");
    }

    /** The folder's name (the root's "Storage"), made unique among the owner's share names. */
    private static String freeShareName(User u, Node folder) {
        String wanted = folder.parent == null ? "Storage" : folder.name, name = wanted;
        for (int i = 2; ; i++) {
            boolean taken = false;
            for (Share o : u.shares) {
                taken |= o.name.equalsIgnoreCase(name);
            }
            if (!taken) {
                return name;
            }
            name = wanted + " (" + i + ")";
        }
    }

    /** Shares the user is invited to or receives, with names unique for that user (owner added on a clash). */
    private Map<Share, String> rcvdNames(User u) {
        Map<Share, String> out = new LinkedHashMap<>();
        Set<String> used = new java.util.HashSet<>();
        for (Share sh : shares.values()) {
            if (sh.members.containsKey(lower(u.email))) {
                String name = used.add(lower(sh.name)) ? sh.name : sh.name + " (" + sh.owner.email + ")";
                used.add(lower(name));
                out.put(sh, name);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- listings

    /**
     * GetBackupContent / GetShareContent. With Root: the folders from the base down to Root, then
     * Root's children; without: the whole tree. DIFFTXT with ChangeCounter &gt; 0 lists only files
     * changed since then, deleted ones flagged '-'. Share=1 adds [MY_SHARES] and [RCVD_SHARES].
     */
    private void listing(HttpExchange ex, Map<String, String> q, boolean scont) throws IOException {
        String body, type;
        synchronized (this) {
            Session s = tokens.get(q.get("Token"));
            try {
                if (s == null) {
                    throw new Fail("Invalid Token");   // the client then renews a share token and retries
                }
                Map<String, String> cu = cu(q.get("CU"));
                checkBsi(s, cu);
                boolean diff = "DIFFTXT".equalsIgnoreCase(opt(cu, "Fmt")), shareSections = "1".equals(opt(cu, "Share"));
                type = scont ? (diff ? "X-IS/ShareContentDiffTxt" : "X-IS/ShareContentTxt")
                        : (diff ? "X-OVB/BackupContentDiffTxt" : "X-OVB/BackupContentTxt")
                        + (shareSections ? "+Share" : "; charset=utf-8");
                body = s.share() != null && member(s) == null
                        // access to the share has ended: its folder alone, so the client drops what it holds
                        ? "[FOLDERS]\r\n" + s.share().folder.id + "\t\t\t0\t" + s.share().name + "\r\n[END]\r\n"
                        : list(s, opt(cu, "Root"), diff ? num(cu, "ChangeCounter", 0) : 0, shareSections);
            } catch (Fail f) {
                type = "X-OVB/Status; charset=utf-8";
                body = f.status + "\r\n";
            }
        }
        send(ex, 200, type, body);
    }

    private String list(Session s, String root, long since, boolean shareSections) {
        List<Node> folders = new ArrayList<>(), files = new ArrayList<>();
        folders.add(base(s));
        if (root == null) {
            tree(base(s), folders, files, since);
        } else {
            Node n = base(s);
            boolean found = true;
            for (String name : segs(s, root)) {
                Node c = child(n, name);
                if (c == null || !c.dir) {
                    found = false;
                    break;
                }
                folders.add(n = c);
            }
            for (Node k : found ? n.kids : List.<Node>of()) {
                if (k.dir && !k.deleted) {
                    folders.add(k);
                } else if (!k.dir && (since > 0 ? k.cc > since : !k.deleted)) {
                    files.add(k);
                }
            }
        }
        StringBuilder b = new StringBuilder("[FOLDERS]\r\n");
        for (Node f : folders) {
            b.append(f.id).append('\t').append(f.share != null ? "+" : "").append("\t\t")
                    .append(f == folders.get(0) ? "0" : f.parent.id).append('\t').append(f.name).append("\r\n");
        }
        b.append("[FILES]\r\n");
        for (Node f : files) {
            b.append(f.size).append('\t').append(f.md5).append('\t').append(f.deleted ? "-" : "").append('\t')
                    .append(f.cdate == null ? "" : f.cdate).append('\t').append(f.mdate == null ? "" : f.mdate)
                    .append('\t').append(date(f.modified)).append('\t').append(f.parent.id).append('\t')
                    .append(f.name).append("\r\n");
        }
        if (shareSections && s.share() == null) {
            b.append("[MY_SHARES]\r\n");
            for (Share sh : s.user().shares) {
                b.append(sh.id).append('\t').append(sh.folder.id).append('\t').append(path(sh.folder)).append('\t')
                        .append(sh.name).append("\r\n");
            }
            b.append("[RCVD_SHARES]\r\n");
            rcvdNames(s.user()).forEach((sh, name) -> b.append(sh.id).append('\t').append(sh.owner.email).append('\t')
                    .append(sh.members.get(lower(s.user().email)).access).append("\t0\t").append(name).append("\r\n"));
        }
        return b.append("[END]\r\n").toString();
    }

    /** All folders under n (pre-order, parents first) and its files in the listing. */
    private static void tree(Node n, List<Node> folders, List<Node> files, long since) {
        for (Node k : n.kids) {
            if (k.dir) {
                folders.add(k);
                tree(k, folders, files, since);
            } else if (since > 0 ? k.cc > since : !k.deleted) {
                files.add(k);
            }
        }
    }

    // ---------------------------------------------------------------- download

    private void download(HttpExchange ex, Map<String, String> q) throws IOException {
        InputStream in;
        long size;
        synchronized (this) {
            try {
                Session s = session(q.get("Token"));
                Map<String, String> cu = cu(q.get("TBCU"));
                checkBsi(s, cu);
                Node f = file(s, segs(s, req(cu, "Path")));
                in = new FileInputStream(f.blob);   // stays readable if the file is replaced meanwhile
                size = f.size;
            } catch (Fail f) {
                send(ex, f.code, "text/plain; charset=utf-8", f.status);
                return;
            }
        }
        try (InputStream i = in) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, size == 0 ? -1 : size);
            try (OutputStream os = ex.getResponseBody()) {
                IOUtils.copy(i, os);
            }
        }
    }

    // ---------------------------------------------------------------- upload

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern HREF = Pattern.compile("href=\"cid:([^\"]+)\"");

    /**
     * api/upl.svc: an MTOM/XOP multipart body whose SOAP header carries CU and Token and whose
     * second part is the chunk. The answer is a one-line SOAP 1.2 envelope in a multipart body of
     * the request's own Content-Type, which is the type the client registered its parser for.
     */
    private void upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = BOUNDARY.matcher(type);
        String boundary = bm.find() ? bm.group(1) : null;
        String status, token = null, newName = null, uploadId = null;
        long cc = 0;
        byte[] body;
        try {
            body = IOUtils.toByteArray(ex.getRequestBody());
        } catch (IOException e) {
            return;   // the client cancelled the chunk
        }
        try {
            Map<String, byte[]> parts = parts(body, boundary);
            String env = new String(parts.get("0"), StandardCharsets.UTF_8);
            Matcher href = HREF.matcher(env);
            byte[] data = href.find() ? parts.get(dec(href.group(1))) : parts.get("1");
            token = tag(env, "Token");
            Map<String, String> cu = cu(tag(env, "CU"));
            if (data == null) {
                throw new Fail("InvalidParams");
            }
            synchronized (this) {
                Session s = session(token);
                checkBsi(s, cu);
                if (access(s) < 2) {
                    throw new Fail("WriteAccessDenied");
                }
                User owner = owner(s);
                List<String> names = segs(s, req(cu, "Path"));
                newName = name(last(names));
                Node dir = folder(s, names.subList(0, names.size() - 1));
                Upload u = chunk(owner, dir, newName, cu, data);
                uploadId = u == null ? null : u.id;
                status = u == null ? "Skip" : "1".equals(opt(cu, "Final")) ? commit(u) : "Continue";
                cc = owner.cc;
            }
        } catch (Fail f) {
            status = f.status;
        }
        String envelope = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><UploadFileResult xmlns=\""
                + NS + "\">" + el("DebugMsg", "") + el("Status", status) + el("Token", token) + el("NewName", newName)
                + el("ChangeCounter", String.valueOf(cc)) + el("UploadId", uploadId) + "</UploadFileResult></s:Body></s:Envelope>";
        if (boundary == null) {
            send(ex, 200, XML, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + envelope);
        } else {
            send(ex, 200, type, "--" + boundary + "\r\nContent-ID: <http://tempuri.org/0>\r\n"
                    + "Content-Transfer-Encoding: 8bit\r\nContent-Type: application/xop+xml;charset=utf-8;"
                    + "type=\"application/soap+xml\"\r\n\r\n" + envelope + "\r\n--" + boundary + "--\r\n");
        }
    }

    private static String el(String name, String text) {
        return text == null ? "" : "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    /** Text of the first element with this local name (CU and Token hold Base64 and hex). */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * The parts of a complete multipart body: "0" the first, "1" the second, and each also under
     * its Content-ID. A body cut short (no closing delimiter) is refused.
     */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        if (boundary == null) {
            throw new Fail("InvalidParams");
        }
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> out = new HashMap<>();
        int at = indexOf(b, delim, 0);
        for (int n = 0; at >= 0; n++) {
            int start = at + delim.length;
            if (start + 2 <= b.length && b[start] == '-' && b[start + 1] == '-') {
                return out;   // closing delimiter
            }
            int next = indexOf(b, delim, start);
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(b, start, headEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(b, headEnd + 4, next);
            out.put(String.valueOf(n), content);
            Matcher id = Pattern.compile("(?i)Content-ID:\\s*<?([^>\\r\\n]+)>?").matcher(head);
            if (id.find()) {
                out.put(id.group(1).trim(), content);
            }
            at = next;
        }
        throw new Fail("InvalidParams");
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (b[i + j] != p[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Appends one chunk to its upload (a new one for the first chunk); null when the same file is already stored. */
    private Upload chunk(User owner, Node dir, String name, Map<String, String> cu, byte[] data) {
        long size = num(cu, "Size", -1), offset = num(cu, "Offset", 0), chunkSize = num(cu, "ChunkSize", -1);
        String md5 = lower(req(cu, "MD5")), id = opt(cu, "UploadId");
        Upload u;
        if (id == null) {
            Node old = child(dir, name);
            if (old != null && old.dir) {
                throw new Fail("AlreadyExists");
            }
            if (old != null && old.size == size && md5.equalsIgnoreCase(old.md5)) {
                return null;
            }
            if (size < 0 || usage(owner.root)[1] - (old == null ? 0 : old.size) + size > limit) {
                throw new Fail(size < 0 ? "InvalidParams" : "LimitReached");
            }
            long now = System.currentTimeMillis();
            for (Upload o : new ArrayList<>(uploads.values())) {
                if (o.touched < now - UPLOAD_IDLE_MS) {
                    drop(o);   // abandoned
                }
            }
            u = new Upload();
            u.id = UUID.randomUUID().toString().replace("-", "");
            u.owner = owner;
            u.dir = dir;
            u.name = name;
            u.md5 = md5;
            u.size = size;
            u.cdate = opt(cu, "CDate");
            u.mdate = opt(cu, "MDate");
            u.tmp = newBlob();
            try {
                u.digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            uploads.put(u.id, u);
        } else {
            u = uploads.get(id);
            if (u == null || u.owner != owner || u.dir != dir || !u.name.equals(name) || !u.md5.equals(md5) || u.size != size) {
                throw new Fail("InvalidParams");
            }
        }
        if (offset != u.received || chunkSize != data.length || u.received + data.length > u.size) {
            drop(u);
            throw new Fail("InvalidParams");
        }
        try (OutputStream os = new FileOutputStream(u.tmp, true)) {
            os.write(data);
        } catch (IOException e) {
            drop(u);
            throw new UncheckedIOException(e);
        }
        u.digest.update(data);
        u.received += data.length;
        u.touched = System.currentTimeMillis();
        return u;
    }

    private void drop(Upload u) {
        uploads.remove(u.id);
        FileUtils.deleteQuietly(u.tmp);
    }

    /** Stores a complete upload after checking its size, MD5 and the limit; replaces a file of that name. */
    private String commit(Upload u) {
        uploads.remove(u.id);
        if (u.received != u.size || !HexFormat.of().formatHex(u.digest.digest()).equals(u.md5)) {
            FileUtils.deleteQuietly(u.tmp);
            return u.received != u.size ? "SizeMismatch" : "Md5Mismatch";
        }
        Node old = child(u.dir, u.name);
        if (old != null && old.dir) {
            FileUtils.deleteQuietly(u.tmp);
            return "AlreadyExists";
        }
        if (usage(u.owner.root)[1] - (old == null ? 0 : old.size) + u.size > limit) {
            FileUtils.deleteQuietly(u.tmp);
            return "LimitReached";
        }
        Node n = old != null ? old : add(u.dir, u.name, false);
        FileUtils.deleteQuietly(n.blob);
        n.blob = u.tmp;
        n.size = u.size;
        n.md5 = u.md5;
        n.cdate = u.cdate;
        n.mdate = u.mdate;
        n.modified = System.currentTimeMillis();
        touch(u.owner, n);
        return "OK";
    }
}
