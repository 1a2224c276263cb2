// Service endpoints of the backend stand-in: video calls, pre-pay check, interstitials, video links, and the Vimeo, HubSpot and Fitbit APIs.
package stubs.backend;

import static stubs.backend.BackendStub.*;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bookings are companies/{cid}/bookings (uid, time, duration, status); open slots come from the company's
 * businessHours, videoSchedulingConf and time zone and the user's vid_call. Fitbit accounts are the backend-only
 * collection fitbit_users/{fitbitUserId} (activities by yyyy-MM-dd, logs); authorizing signs in its first account; tokens live in memory.
 */
final class Services {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final Pattern VIMEO = Pattern.compile("vimeo\\.com/(?:video/)?(\\d+)");
    private static final Map<String, String> fitbitCodes = new ConcurrentHashMap<>();
    private static final Map<String, String> fitbitTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> fitbitRefresh = new ConcurrentHashMap<>();
    static final List<Map<String, Object>> hubSpotEvents = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Services() {
    }

    static void register() {
        route("POST", "videocall/availability", Services::availability);
        route("POST", "videocall/book", Services::book);
        route("POST", "videocall/reschedule", Services::reschedule);
        route("POST", "videocall/cancel", Services::cancel);
        route("POST", "videocall/room-token", Services::roomToken);
        route("POST", "payment/pre-pay-check", Services::prePayCheck);
        route("GET", "checkout", Services::checkout);
        route("POST", "home/interstitials", Services::interstitials);
        route("GET", "vimeo/playable", Services::playable);
        route("POST", "vimeo/cast-urls", Services::castUrls);
        route("POST", "media/download-urls", Services::downloadUrls);
        route("GET", "media/([^/]+)", (r, m) -> file(mediaDir(), m.group(2), "video/mp4"));
        route("GET", "video/([^/]+)/config", Services::vimeoConfig);
        route("POST", "events", Services::hubSpotEvent);
        route("GET", "oauth2/authorize", Services::fitbitAuthorize);
        route("POST", "oauth2/token", Services::fitbitToken);
        // Unlike Fitbit, this stub checks no client credentials and removes only access tokens; a
        // refresh token sent here is not revoked and can still be exchanged at oauth2/token.
        route("POST", "oauth2/revoke", (r, m) -> obj("revoked", fitbitTokens.remove(r.form().getOrDefault("token", "")) != null));
        route("GET", "1/user/([^/]+)/activities/date/([^/]+)\\.json", Services::fitbitDay);
        route("GET", "1/user/([^/]+)/activities/list\\.json", Services::fitbitLogs);
    }

    // ---- video calls

    private static final class Coach {
        final String cid, bookings;
        final Map<String, Object> company;
        final ZoneId zone;

        Coach(String cid) throws Fail {
            company = doc("companies/" + cid);
            if (company == null) throw new Fail(404, "Unknown coach");
            this.cid = cid;
            bookings = "companies/" + cid + "/bookings";
            String tz = s(at(company, "profile").get("time_zone"));
            zone = tz == null ? ZoneId.of("UTC") : ZoneId.of(tz);
        }

        int conf(String key, int fallback) {
            return intOf(at(company, "videoSchedulingConf").get(key), fallback);
        }

        /** Slots of the working hours between from and to; a slot that overlaps a booked call (other than except) is booked. */
        List<Map<String, Object>> slots(Instant from, Instant to, int minutes, String except) {
            List<Object> days = list(at(company, "businessHours", "working_days").get("values"));
            List<Object> hours = list(at(company, "businessHours", "working_hours").get("values"));
            DayOfWeek firstDay = days.size() == 2 ? day(s(days.get(0))) : DayOfWeek.MONDAY, lastDay = days.size() == 2 ? day(s(days.get(1))) : DayOfWeek.FRIDAY;
            DateTimeFormatter h = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
            LocalTime open = hours.size() == 2 ? LocalTime.parse(s(hours.get(0)), h) : LocalTime.of(9, 0);
            LocalTime close = hours.size() == 2 ? LocalTime.parse(s(hours.get(1)), h) : LocalTime.of(17, 0);
            Instant earliest = Instant.now().plus(conf("book_by", 0), ChronoUnit.MINUTES);
            Instant latest = Instant.now().plus(conf("published_till", 14), ChronoUnit.DAYS);
            List<Instant[]> taken = new ArrayList<>();
            for (DocumentSnapshot b : docs(bookings))
                if ("booked".equals(b.get("status")) && !b.getId().equals(except) && b.get("time") instanceof Timestamp) {
                    Instant t = ((Timestamp) b.get("time")).toDate().toInstant();
                    taken.add(new Instant[]{t, t.plus(intOf(b.get("duration"), 30), ChronoUnit.MINUTES)});
                }
            List<Map<String, Object>> out = new ArrayList<>();
            for (LocalDate d = from.atZone(zone).toLocalDate(); !d.isAfter(to.atZone(zone).toLocalDate()); d = d.plusDays(1)) {
                int dow = d.getDayOfWeek().getValue();
                boolean working = firstDay.getValue() <= lastDay.getValue() ? dow >= firstDay.getValue() && dow <= lastDay.getValue()
                        : dow >= firstDay.getValue() || dow <= lastDay.getValue();
                if (!working) continue;
                for (ZonedDateTime s = d.atTime(open).atZone(zone); !s.toLocalTime().plusMinutes(minutes).isAfter(close) && s.toLocalDate().equals(d); s = s.plusMinutes(minutes)) {
                    Instant a = s.toInstant(), b = a.plus(minutes, ChronoUnit.MINUTES);
                    if (a.isBefore(from) || b.isAfter(to) || a.isBefore(earliest) || a.isAfter(latest)) continue;
                    boolean busy = false;
                    for (Instant[] t : taken) busy |= a.isBefore(t[1]) && t[0].isBefore(b);
                    out.add(obj("start", SLOT.format(s), "end", SLOT.format(s.plusMinutes(minutes)), "slot_duration", minutes,
                            "status", busy ? "booked" : "available"));
                }
            }
            return out;
        }

        boolean free(Instant at, int minutes, String except) {
            for (Map<String, Object> slot : slots(at, at.plus(minutes, ChronoUnit.MINUTES), minutes, except))
                if (ZonedDateTime.parse(s(slot.get("start")), SLOT).toInstant().equals(at) && "available".equals(slot.get("status"))) return true;
            return false;
        }

        /** The user's booked call with this id. */
        DocumentSnapshot booking(String id, String uid) throws Fail {
            DocumentSnapshot b = db().document(bookings + "/" + id).get().getResult();
            if (!b.exists() || !uid.equals(b.get("uid"))) throw new Fail(404, "This call was not found");
            if (!"booked".equals(b.get("status"))) throw new Fail(409, "This call is already " + b.get("status"));
            return b;
        }
    }

    private static DayOfWeek day(String name) {
        for (DayOfWeek d : DayOfWeek.values()) if (d.getDisplayName(TextStyle.SHORT, Locale.US).equalsIgnoreCase(name)) return d;
        return DayOfWeek.MONDAY;
    }

    private static Instant instant(String iso) throws Fail {
        try {
            return ZonedDateTime.parse(iso, DateTimeFormatter.ISO_DATE_TIME).toInstant();
        } catch (RuntimeException e) {
            throw new Fail(400, "Dates must be ISO-8601 date-times");
        }
    }

    private static int callMinutes(DocumentSnapshot user) {
        return intOf(map(user.get("vid_call")).get("duration"), 30);
    }

    private static Object availability(Req r, Matcher m) throws Exception {
        JsonObject b = r.json();
        Coach coach = new Coach(need(b, "cid"));
        DocumentSnapshot user = needProfile(coach.cid, r.uid());
        return obj("success", true, "data", coach.slots(instant(need(b, "startDate")), instant(need(b, "endDate")), callMinutes(user), str(b, "eventId")));
    }

    private static Map<String, Object> refused(int code, String message) {
        return obj("message", message, "success", false, "status_code", code);
    }

    private static Object book(Req r, Matcher m) throws Exception {
        String uid = r.uid();
        JsonObject b = r.json();
        Coach coach = new Coach(need(b, "cid"));
        DocumentSnapshot user = needProfile(coach.cid, uid);
        Map<String, Object> call = map(user.get("vid_call"));
        if (!truth(call.get("includes_calls")) || !"activated".equals(user.get("current_plan_status")))
            return refused(3001, "Your plan doesn't include video calls with your coach");
        Instant at = instant(need(b, "eventDate"));
        int minutes = callMinutes(user);
        ZonedDateTime when = at.atZone(coach.zone);
        int used = 0;
        for (DocumentSnapshot d : docs(coach.bookings)) {
            if (!uid.equals(d.get("uid")) || !(d.get("time") instanceof Timestamp) || "cancelled".equals(d.get("status"))) continue;
            ZonedDateTime t = ((Timestamp) d.get("time")).toDate().toInstant().atZone(coach.zone);
            boolean samePeriod = "month".equals(call.get("frequency")) ? t.getYear() == when.getYear() && t.getMonth() == when.getMonth()
                    : t.get(IsoFields.WEEK_BASED_YEAR) == when.get(IsoFields.WEEK_BASED_YEAR) && t.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) == when.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            if (samePeriod) used++;
        }
        if (used >= intOf(call.get("num_sessions"), 0))
            return refused(3002, "You have used all " + intOf(call.get("num_sessions"), 0) + " calls of this " + (call.get("frequency") == null ? "week" : call.get("frequency")));
        if (!coach.free(at, minutes, null)) return refused(3003, "This slot is no longer available. Please pick another one.");
        db().collection(coach.bookings).document().set(obj("uid", uid, "userProfileId", user.getId(), "time", new Timestamp(Date.from(at)),
                "duration", minutes, "status", "booked", "clientTs", Timestamp.now()));
        return obj("message", "Your call is booked", "success", true, "status_code", 200);
    }

    private static Object reschedule(Req r, Matcher m) throws Exception {
        String uid = r.uid();
        JsonObject b = r.json();
        Coach coach = new Coach(need(b, "cid"));
        DocumentSnapshot booking = coach.booking(need(b, "eventId"), uid);
        checkChangeable(coach, booking);
        Instant at = instant(need(b, "onRescheduledDate"));
        if (!coach.free(at, intOf(booking.get("duration"), 30), booking.getId()))
            return obj("message", "This slot is no longer available. Please pick another one.", "success", false);
        booking.getReference().update("time", new Timestamp(Date.from(at)), "clientTs", Timestamp.now());
        return obj("message", "Your call was moved", "success", true);
    }

    private static Object cancel(Req r, Matcher m) throws Exception {
        String uid = r.uid();
        JsonObject b = r.json();
        Coach coach = new Coach(need(b, "cid"));
        DocumentSnapshot booking = coach.booking(need(b, "eventId"), uid);
        checkChangeable(coach, booking);
        booking.getReference().update("status", "cancelled", "cancelledTs", Timestamp.now());
        return obj("message", "Your call was cancelled", "success", true);
    }

    private static void checkChangeable(Coach coach, DocumentSnapshot booking) throws Fail {
        int before = coach.conf("cancel_by", 0);
        Instant t = ((Timestamp) booking.get("time")).toDate().toInstant();
        if (Instant.now().plus(before, ChronoUnit.MINUTES).isAfter(t))
            throw new Fail(409, "Calls can only be changed up to " + before + " minutes before they start");
    }

    private static Object roomToken(Req r, Matcher m) throws Exception {
        String uid = r.uid();
        JsonObject b = r.json();
        Coach coach = new Coach(need(b, "cid"));
        DocumentSnapshot booking = coach.booking(need(b, "bookingId"), uid);
        Map<String, Object> video = map(map(doc("config/appConfig")).get("video"));
        Instant t = ((Timestamp) booking.get("time")).toDate().toInstant();
        Instant opens = t.minus(intOf(video.get("join_threshold"), 10), ChronoUnit.MINUTES);
        Instant closes = t.plus(intOf(booking.get("duration"), 30) + intOf(video.get("end_buffer"), 10), ChronoUnit.MINUTES);
        if (Instant.now().isBefore(opens)) throw new Fail(403, "You can join this call from " + Duration.between(opens, t).toMinutes() + " minutes before it starts");
        if (Instant.now().isAfter(closes)) throw new Fail(410, "This call has ended");
        String room = coach.cid + "-" + booking.getId();
        return obj("success", true, "message", "ok", "data", obj("token", "stub-room-token:" + room + ":" + uid, "roomName", room));
    }

    // ---- payment: a check only, payments happen elsewhere

    private static Object prePayCheck(Req r, Matcher m) throws Exception {
        String uid = r.uid();
        JsonObject b = r.json();
        String cid = need(b, "cid"), packId = need(b, "packId"), pricingId = need(b, "pricingId");
        Map<String, Object> pack = doc("companies/" + cid + "/packs/" + packId);
        Map<String, Object> option = null;
        for (Object o : list(pack == null ? null : pack.get("price_opts"))) if (pricingId.equals(map(o).get("id"))) option = map(o);
        if (option == null || Boolean.FALSE.equals(option.get("enabled")) || !truth(pack.get("active")))
            throw new Fail(404, "This plan is no longer on sale");
        Map<String, Object> user = needProfile(cid, uid).getData();
        if (user.get("aplan") != null && "activated".equals(user.get("current_plan_status"))) {
            if (user.get("plan_assign") != null)
                return obj("code", 4, "message", "Your current plan was set up by your coach. Please contact them to change it.");
            Map<String, Object> bought = at(user, "curr_purchase", "pack");
            if (!packId.equals(bought.get("pack_id"))) return obj("code", 3, "message", "You already have an active plan");
            if ("subscription".equals(bought.get("mode"))) return obj("code", 1, "message", "You already have this subscription");
            return obj("code", 2, "message", "This adds " + option.get("duration") + " " + option.get("duration_type") + " to your plan.",
                    "link", checkoutLink(r, cid, packId, pricingId));
        }
        return obj("code", 0, "message", "ok", "link", checkoutLink(r, cid, packId, pricingId));
    }

    private static String checkoutLink(Req r, String cid, String pack, String option) throws Exception {
        return r.base + "checkout?cid=" + URLEncoder.encode(cid, "UTF-8") + "&pack=" + URLEncoder.encode(pack, "UTF-8")
                + "&option=" + URLEncoder.encode(option, "UTF-8");
    }

    /** The web checkout page of a price option; this stand-in takes no payments. */
    private static Object checkout(Req r, Matcher m) throws Exception {
        Map<String, Object> pack = doc("companies/" + r.query.get("cid") + "/packs/" + r.query.get("pack"));
        if (pack == null) throw new Fail(404, "This plan is no longer on sale");
        String price = "";
        for (Object o : list(pack.get("price_opts")))
            if (map(o).get("id").equals(r.query.get("option")))
                price = map(o).get("currency") + " " + (truth(map(o).get("discount_enabled")) ? map(o).get("discounted_price") : map(o).get("price"))
                        + " for " + map(o).get("duration") + " " + map(o).get("duration_type");
        String html = "<!doctype html><html><head><meta name=viewport content=\"width=device-width\"><title>Checkout</title></head><body><h1>"
                + esc(s(pack.get("title"))) + "</h1><p>" + esc(price) + "</p><p>Online payment is not available here.</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Object interstitials(Req r, Matcher m) throws Exception {
        String uid = r.uid();
        String cid = need(r.json(), "cid");
        needProfile(cid, uid);
        List<Object> out = new ArrayList<>();
        for (DocumentSnapshot d : docs("companies/" + cid + "/interstitials")) {
            if (!truth(d.get("active"))) continue;
            Map<String, Object> i = d.getData();
            i.remove("active");
            i.put("id", d.getId());
            out.add(plain(i));
        }
        return obj("data", out);
    }

    // ---- video links and Vimeo

    /** Vimeo video ids the data set uses in companies' workouts, exercises, explore pages and page templates. */
    private static Set<String> vimeoIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (DocumentSnapshot c : docs("companies"))
            for (String sub : new String[]{"workouts", "exercises", "explore", "page/layout/templates"})
                for (DocumentSnapshot d : docs(c.getReference().getPath() + "/" + sub)) {
                    Matcher v = VIMEO.matcher(String.valueOf(d.getData()));
                    while (v.find()) ids.add(v.group(1));
                }
        return ids;
    }

    private static String vimeoFile(Req r, String id, String quality) {
        return r.base.replaceFirst("vimeo/$", "") + "media/vimeo-" + id + "-" + quality + ".mp4";
    }

    private static Object vimeoConfig(Req r, Matcher m) throws Fail {
        String id = m.group(2);
        if (!vimeoIds().contains(id)) throw new Fail(404, "Video not found");
        List<Object> files = new ArrayList<>();
        int[][] sizes = {{1280, 720}, {640, 360}};
        for (int[] s : sizes)
            files.add(obj("width", s[0], "height", s[1], "quality", s[1] + "p", "mime", "video/mp4", "fps", 30,
                    "url", vimeoFile(r, id, s[1] + "p"), "cdn", "local", "origin", "local"));
        return obj("video", obj("id", Long.parseLong(id)), "request", obj("files", obj("progressive", files)));
    }

    private static Object playable(Req r, Matcher m) {
        String id = r.query.getOrDefault("id", "");
        if (!vimeoIds().contains(id)) return obj("success", false);
        Map<String, Object> out = obj("success", true);
        out.put(id, vimeoFile(r, id, r.query.getOrDefault("quality", "720p")));
        return out;
    }

    private static Object castUrls(Req r, Matcher m) throws Exception {
        r.uid();
        List<Object> out = new ArrayList<>();
        for (String url : strings(r.json(), "urls")) out.add(url.replaceAll("[?&]fbtoken=[^&]*$", "").replaceAll("([?&])fbtoken=[^&]*&", "$1"));
        return obj("urls", out);
    }

    private static Object downloadUrls(Req r, Matcher m) throws Exception {
        r.uid();
        Set<String> vimeo = vimeoIds();
        List<Object> out = new ArrayList<>();
        for (com.google.gson.JsonElement e : r.json().getAsJsonArray("media")) {
            JsonObject media = e.getAsJsonObject();
            String url = str(media, "url"), dl = url;
            Matcher v = VIMEO.matcher(url == null ? "" : url);
            if (v.find()) dl = vimeo.contains(v.group(1)) ? vimeoFile(r, v.group(1), "720p") : null;
            else if (url != null && url.contains("youtube")) dl = null;
            out.add(obj("url", url, "dl_url", dl));
        }
        return obj("media", out);
    }

    // ---- HubSpot

    private static Object hubSpotEvent(Req r, Matcher m) throws Exception {
        String uid = r.uid();
        Map<String, String> form = r.form();
        if (form.get("event") == null || form.get("event").isEmpty()) throw new Fail(400, "Missing event");
        hubSpotEvents.add(obj("uid", uid, "event", form.get("event"), "value", form.get("value"), "at", Instant.now().toString()));
        return obj("status", "recorded");
    }

    // ---- Fitbit

    private static Reply fitbitError(int status, String type, String message) {
        return Reply.json(status, obj("errors", java.util.Collections.singletonList(obj("errorType", type, "message", message)), "success", false));
    }

    /**
     * Fitbit shows a sign-in and consent page before redirecting. This stub redirects at once with
     * a code for the first fitbit_users account, and returns the 400 error when that collection is
     * empty. It checks only that client_id and redirect_uri are present, ignores scope, and does
     * not add the state parameter to the redirect, which OAuth 2.0 requires when the request sent
     * one.
     */
    private static Object fitbitAuthorize(Req r, Matcher m) throws Exception {
        String redirect = r.query.get("redirect_uri");
        for (DocumentSnapshot u : docs("fitbit_users"))
            if (redirect != null && r.query.get("client_id") != null) {
                String code = token();
                fitbitCodes.put(code, u.getId());
                return new Reply(302, null, new byte[0], redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
            }
        return fitbitError(400, "invalid_request", "Missing client_id or redirect_uri");
    }

    /**
     * Unlike Fitbit, this stub checks no client authentication and does not compare redirect_uri
     * with the one used at authorize. Only the code or refresh token is checked, and either one
     * works only once because it is removed from its map.
     */
    private static Object fitbitToken(Req r, Matcher m) {
        Map<String, String> f = r.form();
        String user = "refresh_token".equals(f.get("grant_type")) ? fitbitRefresh.remove(f.getOrDefault("refresh_token", ""))
                : "authorization_code".equals(f.get("grant_type")) ? fitbitCodes.remove(f.getOrDefault("code", "")) : null;
        if (user == null) return fitbitError(400, "invalid_grant", "Authorization code or refresh token invalid");
        String access = token(), refresh = token();
        fitbitTokens.put(access, user);
        fitbitRefresh.put(refresh, user);
        // The stub reports an eight-hour expires_in, but its access tokens stay in fitbitTokens
        // until they are revoked or the process ends. Fitbit rejects an access token once that
        // time has passed.
        return obj("access_token", access, "refresh_token", refresh, "user_id", user, "token_type", "Bearer", "expires_in", 28800,
                "scope", "activity heartrate");
    }

    private static String fitbitUser(Req r, String userId) {
        String h = r.header("Authorization");
        String user = h != null && h.startsWith("Bearer ") ? fitbitTokens.get(h.substring(7)) : null;
        return user != null && ("-".equals(userId) || user.equals(userId)) ? user : null;
    }

    private static Object fitbitDay(Req r, Matcher m) {
        String user = fitbitUser(r, m.group(2));
        if (user == null) return fitbitError(401, "invalid_token", "Access token invalid or expired");
        Map<String, Object> account = map(doc("fitbit_users/" + user));
        Map<String, Object> day = map(at(account, "activities").get(m.group(3)));
        if (day.isEmpty()) day = obj("steps", 0, "caloriesOut", 0, "caloriesBMR", 0, "floors", 0,
                "distances", java.util.Collections.singletonList(obj("activity", "total", "distance", 0.0)));
        // Fitbit's daily activity response also carries activities and goals next to summary; this
        // stub returns only the summary. A date with no stored entry gets the zero summary above
        // instead of being computed.
        return obj("summary", day);
    }

    private static Object fitbitLogs(Req r, Matcher m) {
        String user = fitbitUser(r, m.group(2));
        if (user == null) return fitbitError(401, "invalid_token", "Access token invalid or expired");
        String after = r.query.getOrDefault("afterDate", "");
        List<Map<String, Object>> logs = new ArrayList<>();
        for (Object o : list(map(doc("fitbit_users/" + user)).get("logs"))) if (s(map(o).get("startTime")).compareTo(after) > 0) logs.add(map(o));
        logs.sort((a, b) -> s(a.get("startTime")).compareTo(s(b.get("startTime"))));
        if ("desc".equals(r.query.get("sort"))) java.util.Collections.reverse(logs);
        int offset = Integer.parseInt(r.query.getOrDefault("offset", "0")), limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
        // Fitbit's activity log list also returns a pagination object and requires a beforeDate or
        // afterDate. This stub returns only the activities array, and when afterDate is missing it
        // compares against an empty string and lists every log.
        return obj("activities", logs.subList(Math.min(offset, logs.size()), Math.min(logs.size(), offset + limit)));
    }

    private static String token() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
