// Sign-in and account endpoints of the backend stand-in: sign-in links, passwords, set-password links, user info, profiles, deletion, restore.
package stubs.backend;

import static stubs.backend.BackendStub.*;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign-in accounts live in the backend-only collection auth_users/{uid} (email, password_sha256, must_set_password);
 * uid is the Auth stand-in's uid for the email. Signing in gives the account the custom claims {cid: ["u"]} of every
 * company it has a profile in.
 */
final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] KEY = new byte[32];
    private static final long CODE_SECONDS = 7 * 24 * 3600;

    static {
        RANDOM.nextBytes(KEY);
    }

    private Accounts() {
    }

    static void register() {
        route("POST", "auth/login-link", Accounts::loginLink);
        route("POST", "auth/login", Accounts::login);
        route("POST", "auth/reset-link", Accounts::resetLink);
        route("POST", "auth/set-password", Accounts::setPassword);
        route("GET", "auth/user-info", Accounts::userInfo);
        route("POST", "account/delete", Accounts::delete);
        route("POST", "account/profiles", Accounts::profiles);
        route("POST", "account/restore-purchase", Accounts::restore);
    }

    // ---- sign-in

    private static Object loginLink(Req r, java.util.regex.Matcher m) throws Exception {
        JsonObject b = r.json();
        String cid = need(b, "cid"), email = need(b, "email").toLowerCase();
        String uid = s(byEmail(cid, email).get("uid"));
        Map<String, Object> account = account(uid, email);
        grantClaims(uid);
        if (account.get("password_sha256") != null) return obj("statusCode", 2002, "message", "Enter your password");
        if (truth(account.get("must_set_password")))
            return obj("statusCode", 2003, "message", "Set a password to finish signing up", "ftbdcode", code(uid, email, cid, true));
        // The code is random and stored nowhere, so no route here can redeem this link, whereas a
        // Firebase email sign-in link carries an oobCode that Firebase Auth checks when the link
        // is opened.
        byte[] oob = new byte[16];
        RANDOM.nextBytes(oob);
        String link = "https://" + cid + ".fitness-app.example/__/auth/action?mode=signIn&oobCode="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(oob) + "&lang=en";
        mail(email, link);
        return obj("statusCode", 2001, "message", "We sent a sign-in link to " + email);
    }

    private static Object login(Req r, java.util.regex.Matcher m) throws Exception {
        JsonObject b = r.json();
        String cid = need(b, "cid"), email = need(b, "email").toLowerCase(), password = need(b, "password");
        Map<String, Object> user = byEmail(cid, email);
        String uid = s(user.get("uid"));
        Object hash = account(uid, email).get("password_sha256");
        if (hash == null) throw new Fail(400, "This account has no password yet. Use the sign-in link or Forgot password.");
        if (!hash.equals(sha256(password))) throw new Fail(401, "Wrong email or password");
        grantClaims(uid);
        return obj("token", "stub-token:" + uid, "isFirstLogin", user.get("app_first_login") == null);
    }

    private static Object resetLink(Req r, java.util.regex.Matcher m) throws Exception {
        JsonObject b = r.json();
        String cid = need(b, "cid"), email = need(b, "email").toLowerCase();
        String uid = s(byEmail(cid, email).get("uid"));
        account(uid, email);
        mail(email, setPasswordLink(cid, code(uid, email, cid, false)));
        return obj("message", "We sent a link to set a new password to " + email);
    }

    private static Object setPassword(Req r, java.util.regex.Matcher m) throws Exception {
        JsonObject b = r.json();
        JsonObject claims = verify(need(b, "ftbdcode"));
        String password = need(b, "password");
        if (password.length() < 6) throw new Fail(400, "Use at least 6 characters for your password");
        String uid = claims.get("uid").getAsString(), email = claims.get("email").getAsString(), cid = claims.get("cid").getAsString();
        set("auth_users/" + uid, obj("email", email, "password_sha256", sha256(password)));
        grantClaims(uid);
        DocumentSnapshot p = profile(cid, uid);
        return obj("token", "stub-token:" + uid, "isFirstLogin", p == null || p.get("app_first_login") == null);
    }

    private static Object userInfo(Req r, java.util.regex.Matcher m) throws Exception {
        String uid = r.uid(), cid = r.query.get("cid");
        if (cid == null) throw new Fail(400, "Missing cid");
        DocumentSnapshot p = needProfile(cid, uid);
        if (truth(p.get("blocked"))) throw new Fail(403, "This account is blocked. Please contact your coach.");
        return obj("message", "ok", "uid", uid);
    }

    // ---- the account

    private static Object delete(Req r, java.util.regex.Matcher m) throws Exception {
        String uid = r.uid();
        JsonObject b = r.json();
        String cid = need(b, "cid");
        if (truth(map(doc("companies/" + cid)).get("deleteDisabled"))) throw new Fail(403, "Your coach has turned off account deletion");
        DocumentSnapshot p = needProfile(cid, uid);
        Object hash = map(doc("auth_users/" + uid)).get("password_sha256");
        if (hash == null) throw new Fail(400, "Set a password with Forgot password first, then delete the account with it");
        if (!hash.equals(sha256(str(b, "pwd") == null ? "" : str(b, "pwd")))) throw new Fail(401, "Wrong password");
        p.getReference().delete();
        if (db().collection("user_profiles").whereEqualTo("uid", uid).get().getResult().isEmpty())
            db().document("auth_users/" + uid).delete();
        grantClaims(uid);
        return obj("message", "Your account was deleted");
    }

    private static Object profiles(Req r, java.util.regex.Matcher m) throws Exception {
        r.uid();
        JsonObject b = r.json();
        String cid = need(b, "cid");
        List<Object> out = new ArrayList<>();
        for (String id : strings(b, "uids")) {
            DocumentSnapshot p = profile(cid, id);
            if (p == null) continue;
            Map<String, Object> pr = map(p.get("profile"));
            out.add(obj("uid", id, "name", pr.get("name"), "image_data", pr.get("image_data") != null ? pr.get("image_data") : pr.get("image")));
        }
        return obj("profiles", out);
    }

    /** Looks for the store purchase among the user's purchase tokens; none exist unless the app stored one. */
    private static Object restore(Req r, java.util.regex.Matcher m) throws Exception {
        String uid = r.uid();
        JsonObject b = r.json();
        DocumentSnapshot p = needProfile(need(b, "cid"), uid);
        String token = str(b, "token");
        for (DocumentSnapshot t : docs("pctokens"))
            if (t.getId().startsWith(p.getId() + ":") && token != null && token.equals(t.get("token")))
                throw new Fail(409, "This purchase could not be verified with the store");
        throw new Fail(404, "No purchase found to restore");
    }

    // ---- helpers

    private static Map<String, Object> byEmail(String cid, String email) throws Fail {
        for (DocumentSnapshot d : db().collection("user_profiles").whereEqualTo("cid", cid).get().getResult().getDocuments()) {
            Map<String, Object> user = d.getData();
            if (email.equalsIgnoreCase(s(map(user.get("profile")).get("email")))) {
                if (truth(user.get("blocked"))) throw new Fail(403, "This account is blocked. Please contact your coach.");
                return user;
            }
        }
        throw new Fail(404, "There is no account for " + email + " with this coach");
    }

    private static Map<String, Object> account(String uid, String email) {
        Map<String, Object> a = doc("auth_users/" + uid);
        if (a != null) return a;
        a = obj("email", email);
        set("auth_users/" + uid, a);
        return a;
    }

    /** The uid's claims: {cid: ["u"]} for each company it is a client of. */
    private static void grantClaims(String uid) {
        Map<String, Object> claims = new HashMap<>();
        for (DocumentSnapshot d : db().collection("user_profiles").whereEqualTo("uid", uid).get().getResult().getDocuments())
            if (d.get("cid") != null) claims.put(s(d.get("cid")), Collections.singletonList("u"));
        FirebaseAuth.setClaims(uid, claims);
    }

    private static String setPasswordLink(String cid, String code) throws Exception {
        return "https://" + cid + ".fitness-app.example/set-password?ftbdcode=" + URLEncoder.encode(code, "UTF-8");
    }

    /** A signed code (JWT) naming the account; its payload is standard Base64, as the app decodes it. */
    private static String code(String uid, String email, String cid, boolean isNew) throws Exception {
        Base64.Encoder enc = Base64.getEncoder();
        String head = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = enc.encodeToString(GSON.toJson(obj("uid", uid, "email", email, "cid", cid, "isNew", isNew, "self_sign_up", false,
                "exp", System.currentTimeMillis() / 1000 + CODE_SECONDS)).getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + sign(head + "." + body);
    }

    private static JsonObject verify(String code) throws Fail {
        String[] parts = code.split("\\.");
        try {
            if (parts.length == 3 && MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(), parts[2].getBytes())) {
                JsonObject c = com.google.gson.JsonParser.parseString(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
                if (c.get("exp").getAsLong() > System.currentTimeMillis() / 1000) return c;
            }
        } catch (Exception ignored) {
        }
        throw new Fail(400, "This link is invalid or has expired. Ask for a new one.");
    }

    private static String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
