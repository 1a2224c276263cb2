// Catalog endpoints of the backend stand-in: explore pages and programs, search, food details, adding programs and meal plans to the plan, and the FoodData Central API.
package stubs.backend;

import static stubs.backend.BackendStub.*;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

/**
 * A company's catalog is companies/{cid}/{workouts, exercises, foodRecipes, meals, schedules, mealSchedules} and its
 * explore pages companies/{cid}/explore/{category}.page_data (sections by key, items naming catalog entries by id and
 * type); the food library is the backend-only collection foods.
 */
final class Catalog {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final int FOOD_PAGE = 20;

    private Catalog() {
    }

    static void register() {
        route("GET", "explore/home", Catalog::home);
        route("GET", "explore/([^/]+)/([^/]*)/collections/([^/]+)", Catalog::collection);
        route("GET", "explore/([^/]+)/schedules/([^/]+)", (r, m) -> obj("program", program(r, m.group(2), m.group(3), false)));
        route("GET", "explore/([^/]+)/meal-schedules/([^/]+)", (r, m) -> obj("mealProgram", program(r, m.group(2), m.group(3), true)));
        route("GET", "explore/([^/]+)/meal-plans/([^/]+)", Catalog::mealPlan);
        route("GET", "explore/programs", Catalog::programs);
        route("POST", "catalog/by-ids", Catalog::byIds);
        route("POST", "catalog/workouts", Catalog::searchWorkouts);
        route("POST", "catalog/recipes", Catalog::searchRecipes);
        route("POST", "food/search", Catalog::searchFoods);
        route("POST", "food/search/trainer", Catalog::searchTrainerFoods);
        route("POST", "food/detail", Catalog::foodDetail);
        route("POST", "schedule/program", Catalog::scheduleProgram);
        route("POST", "schedule/meal-plan", Catalog::scheduleMealPlan);
        route("GET", "v1/food/([^/]+)", Catalog::fdcFood);
        route("GET", "v1/foods/search", Catalog::fdcSearch);
    }

    static String company(String cid) {
        return "companies/" + cid;
    }

    /** The catalog collection an explore item type names; null for inline items (resources). */
    private static String collectionOf(String type) {
        switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "workouts": return "workouts";
            case "foodrecipes": return "foodRecipes";
            case "mealplans": return "meals";
            case "schedules": return "schedules";
            case "mealschedules": return "mealSchedules";
            default: return null;
        }
    }

    private static String cidOf(Req r) throws Fail {
        return cidOf(r.query.get("cid"));
    }

    private static String cidOf(String cid) throws Fail {
        if (cid == null || cid.isEmpty() || doc(company(cid)) == null) throw new Fail(404, "Unknown coach");
        return cid;
    }

    // ---- explore

    private static Object home(Req r, Matcher m) throws Exception {
        r.uid();
        String cid = cidOf(r), category = r.query.get("category");
        Map<String, Object> page = doc(company(cid) + "/explore/" + category);
        if (page == null) throw new Fail(404, "There is nothing to explore here yet");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> section : sections(page).values()) out.add(section(cid, section));
        return obj("data", out);
    }

    private static Object collection(Req r, Matcher m) throws Exception {
        r.uid();
        String cid = cidOf(m.group(2)), category = m.group(3), id = m.group(4);
        for (DocumentSnapshot page : docs(company(cid) + "/explore")) {
            if (category != null && !category.isEmpty() && !category.equals(page.getId())) continue;
            Map<String, Object> section = sections(page.getData()).get(id);
            if (section != null) return obj("data", section(cid, section));
        }
        throw new Fail(404, "This collection is no longer available");
    }

    private static Object programs(Req r, Matcher m) throws Exception {
        r.uid();
        String cid = cidOf(r);
        List<Object> items = new ArrayList<>();
        for (DocumentSnapshot d : docs(company(cid) + "/schedules")) items.add(obj("id", d.getId(), "type", "schedules"));
        Map<String, Object> config = obj("type", "text_over_image", "stroke", false, "image_shape", "rounded",
                "image_aspect", obj("w", 16.0, "h", 9.0));
        return obj("data", section(cid, obj("type", "grid", "title", "Programs", "direction", "horizontal",
                "columns", obj("lg", 3.0, "md", 2.0, "sm", 1.2), "common_item_config", config, "items", items)));
    }

    /** page_data sections in key order (numeric keys by number). */
    private static Map<String, Map<String, Object>> sections(Map<String, Object> page) {
        Map<String, Map<String, Object>> out = new TreeMap<>(Comparator
                .comparing((String k) -> k.matches("\\d+") ? Integer.parseInt(k) : Integer.MAX_VALUE).thenComparing(k -> k));
        for (Map.Entry<String, Object> e : map(page.get("page_data")).entrySet()) out.put(e.getKey(), map(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(String cid, Map<String, Object> section) {
        Map<String, Object> out = (Map<String, Object>) plain(section);
        List<Object> items = new ArrayList<>();
        for (Object it : list(section.get("items"))) {
            Map<String, Object> item = item(cid, map(it));
            if (item != null) items.add(item);
        }
        out.put("items", items);
        return out;
    }

    /** An explore item filled in from the catalog entry it names; null when that entry is gone. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(String cid, Map<String, Object> it) {
        Map<String, Object> out = (Map<String, Object>) plain(it);
        String col = collectionOf(s(it.get("type")));
        if (col == null) return out;
        Map<String, Object> d = doc(company(cid) + "/" + col + "/" + it.get("id"));
        if (d == null) return null;
        switch (col) {
            case "workouts":
                fill(out, d, "title", "name", "title_locales", "name_locales", "thumbnail", "thumbnail", "dtype", "dtype", "duration", "duration",
                        "target_area", "target_area", "intensity", "intensity", "is_single_video", "is_single_video", "alt_name", "alt_name",
                        "alt_color", "alt_color", "desc", "desc");
                break;
            case "foodRecipes":
                fill(out, d, "title", "name", "title_locales", "name_locales", "thumbnail", "thumbnail", "dtype", "dtype", "macros", "macro",
                        "serving", "serving", "duration", "duration", "desc", "description");
                break;
            case "meals":
                fill(out, d, "title", "display_name", "thumbnail", "thumbnail", "macros", "macros", "desc", "desc", "dtype", "diet_type");
                break;
            default:
                fill(out, d, "title", "title", "title_locales", "title_locales", "thumbnail", "thumbnail", "duration", "duration",
                        "durationType", "durationType", "duration_text", "duration_text", "duration_text_locales", "duration_text_locales",
                        "desc", "description", "sub_title", "description");
        }
        return out;
    }

    /** Copies catalog fields into an item where the item has none: pairs of (item key, catalog key). */
    private static void fill(Map<String, Object> out, Map<String, Object> d, String... pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2)
            if (!out.containsKey(pairs[i]) && d.get(pairs[i + 1]) != null) out.put(pairs[i], plain(d.get(pairs[i + 1])));
    }

    /** A workout or meal program with each day's entries resolved from the catalog. */
    private static Map<String, Object> program(Req r, String pathCid, String id, boolean meal) throws Exception {
        r.uid();
        String cid = cidOf(pathCid);
        Map<String, Object> d = doc(company(cid) + (meal ? "/mealSchedules/" : "/schedules/") + id);
        if (d == null) throw new Fail(404, "This program is no longer available");
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : d.entrySet()) if (!e.getKey().equals("data")) out.put(e.getKey(), plain(e.getValue()));
        Map<String, Object> weeks = new LinkedHashMap<>();
        for (Map.Entry<String, Object> w : map(d.get("data")).entrySet()) {
            Map<String, Object> days = new LinkedHashMap<>();
            for (Map.Entry<String, Object> dd : map(w.getValue()).entrySet()) {
                Map<String, Object> entry = map(dd.getValue());
                Map<String, Object> main = meal ? scheduleMeal(cid, s(entry.get("main"))) : scheduleWorkout(cid, s(entry.get("main")));
                Map<String, Object> day = obj("main", main, "w_opt", entry.get("w_opt"));
                if (!meal) {
                    List<Object> other = new ArrayList<>();
                    for (Object o : list(entry.get("other"))) other.add(scheduleWorkout(cid, s(o)));
                    day.put("other", other);
                }
                days.put(dd.getKey(), day);
            }
            weeks.put(w.getKey(), days);
        }
        out.put("data", weeks);
        return out;
    }

    private static Map<String, Object> scheduleWorkout(String cid, String id) {
        Map<String, Object> w = id == null ? null : doc(company(cid) + "/workouts/" + id);
        if (w == null) return obj("id", id, "isEmpty", true);
        String name = s(w.get("name"));
        return obj("id", id, "type", w.get("type"), "cid", cid, "ref_name", w.get("ref_name"),
                "ref_name_lowercase", name == null ? null : name.toLowerCase(Locale.ROOT), "title", name, "thumbnail", w.get("thumbnail"),
                "dtype", w.get("dtype"), "duration", w.get("duration"), "intensity", w.get("intensity"), "target_area", w.get("target_area"),
                "isEmpty", false, "is_single_video", w.get("is_single_video"), "alt_name", w.get("alt_name"),
                "alt_name_locales", w.get("alt_name_locales"), "alt_color", w.get("alt_color"));
    }

    private static Map<String, Object> scheduleMeal(String cid, String id) {
        Map<String, Object> ml = id == null ? null : doc(company(cid) + "/meals/" + id);
        if (ml == null) return obj("id", id, "isEmpty", true);
        String name = s(ml.get("display_name"));
        return obj("id", id, "type", ml.get("type"), "cid", cid, "ref_name", name, "ref_name_lowercase", name == null ? null : name.toLowerCase(Locale.ROOT),
                "title", name, "thumbnail", ml.get("thumbnail"), "isEmpty", false, "macros", ml.get("macros"),
                "num_groups", list(ml.get("groups")).size(), "diet_type", ml.get("diet_type"));
    }

    private static Object mealPlan(Req r, Matcher m) throws Exception {
        r.uid();
        String cid = cidOf(m.group(2));
        Map<String, Object> ml = doc(company(cid) + "/meals/" + m.group(3));
        if (ml == null) throw new Fail(404, "This meal plan is no longer available");
        List<Object> groups = new ArrayList<>();
        for (Object g : list(ml.get("groups"))) {
            Map<String, Object> group = map(g);
            List<Object> foods = new ArrayList<>();
            for (Object f : list(group.get("food_items") != null ? group.get("food_items") : group.get("supplements"))) foods.add(mealFoodItem(map(f)));
            groups.add(obj("type", group.get("type"), "iftime", group.get("iftime") == null ? "" : group.get("iftime"),
                    "calories", group.get("calories"), "notes", group.get("notes"), "food_items", foods));
        }
        return obj("mealplan", obj("title", ml.get("display_name"), "description", ml.get("desc"), "thumbnail", ml.get("thumbnail"),
                "type", ml.get("type"), "diet_type", ml.get("diet_type"), "macros", ml.get("macros"), "groups", groups));
    }

    private static Map<String, Object> mealFoodItem(Map<String, Object> f) {
        Object ref = f.get("ref");
        String path = ref instanceof DocumentReference ? ((DocumentReference) ref).getPath() : s(ref);
        Map<String, Object> d = path == null ? null : doc(path);
        List<Object> alts = new ArrayList<>();
        for (Object a : list(f.get("alternatives"))) alts.add(mealFoodItem(map(a)));
        return obj("data", d == null ? null : obj("_id", path, "ref_name", d.get("name"), "ref_name_lowercase", lower(d.get("name")), "title", d.get("name"),
                "duration", d.get("duration"), "thumbnail", d.get("thumbnail"), "dtype", d.get("dtype"), "serving", d.get("serving"), "serving_size", d.get("serving_size"),
                "serving_unit", d.get("serving_unit"), "macros", d.get("macro")), "quantity", f.get("quantity"), "alternatives", alts.isEmpty() ? null : alts);
    }

    // ---- catalog lookups and search

    private static Object byIds(Req r, Matcher m) throws Exception {
        r.uid();
        JsonObject b = r.json();
        String cid = need(b, "cid");
        List<Object> workouts = new ArrayList<>(), recipes = new ArrayList<>();
        for (String id : strings(b, "workouts")) {
            Map<String, Object> w = doc(company(cid) + "/workouts/" + lastSegment(id));
            if (w != null) workouts.add(exploreWorkout(lastSegment(id), w));
        }
        for (String id : strings(b, "foodrecipes")) {
            String path = company(cid) + "/foodRecipes/" + lastSegment(id);
            Map<String, Object> f = doc(path);
            if (f != null) recipes.add(obj("_id", path, "ref_name", f.get("name"), "ref_name_lowercase", lower(f.get("name")), "title", f.get("name"),
                    "duration", f.get("duration"), "thumbnail", f.get("thumbnail"), "dtype", f.get("dtype"), "serving", f.get("serving"), "macros", f.get("macro")));
        }
        return obj("workouts", workouts, "foodrecipes", recipes);
    }

    private static Map<String, Object> exploreWorkout(String id, Map<String, Object> w) {
        return obj("_id", id, "title", w.get("name"), "thumbnail", w.get("thumbnail"), "dtype", w.get("dtype"), "duration", w.get("duration"),
                "target_area", w.get("target_area"));
    }

    private static Object searchWorkouts(Req r, Matcher m) throws Exception {
        r.uid();
        JsonObject b = r.json();
        String cid = need(b, "cid");
        List<Object> out = new ArrayList<>();
        for (DocumentSnapshot d : page(matching(docs(company(cid) + "/workouts"), "name", str(b, "q"), null), b))
            out.add(obj("id", d.getId(), "workout", exploreWorkout(d.getId(), d.getData())));
        return obj("data", out);
    }

    private static Object searchRecipes(Req r, Matcher m) throws Exception {
        r.uid();
        JsonObject b = r.json();
        String cid = need(b, "cid");
        List<Object> out = new ArrayList<>();
        for (DocumentSnapshot d : page(matching(docs(company(cid) + "/foodRecipes"), "name", str(b, "q"), strings(b, "dtype")), b))
            out.add(obj("id", d.getId(), "recipe", trainerFood(d.getReference().getPath(), d.getData(), false)));
        return obj("data", out);
    }

    private static List<DocumentSnapshot> page(List<DocumentSnapshot> all, JsonObject b) {
        int n = b.has("n") ? b.get("n").getAsInt() : 15, from = (b.has("pg") ? b.get("pg").getAsInt() : 0) * n;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + n));
    }

    /** Documents whose field holds every word of q (all of them for a blank q), of the given dtypes, by that field. */
    private static List<DocumentSnapshot> matching(List<DocumentSnapshot> docs, String field, String q, List<String> dtypes) {
        List<DocumentSnapshot> out = new ArrayList<>();
        String[] words = q == null || q.trim().isEmpty() ? new String[0] : q.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (DocumentSnapshot d : docs) {
            String text = String.valueOf(d.get(field)).toLowerCase(Locale.ROOT);
            boolean ok = dtypes == null || dtypes.isEmpty() || dtypes.contains(s(d.get("dtype")));
            for (String w : words) ok &= text.contains(w);
            if (ok) out.add(d);
        }
        out.sort(Comparator.comparing(d -> String.valueOf(d.get(field)).toLowerCase(Locale.ROOT)));
        return out;
    }

    private static Object searchFoods(Req r, Matcher m) throws Exception {
        r.uid();
        JsonObject b = r.json();
        String upc = str(b, "upc");
        List<DocumentSnapshot> found;
        if (upc != null) {
            found = new ArrayList<>();
            for (DocumentSnapshot d : docs("foods")) if (upc.trim().equals(d.get("upc"))) found.add(d);
            if (found.isEmpty()) throw new Fail(404, "No food found for this barcode");
        } else found = matching(docs("foods"), "title", str(b, "q"), null);
        return foodPage(found, b, d -> libraryFood(d.getId(), d.getData()));
    }

    private static Object searchTrainerFoods(Req r, Matcher m) throws Exception {
        r.uid();
        JsonObject b = r.json();
        String cid = need(b, "cid"), foodType = str(b, "foodType");
        List<DocumentSnapshot> all = docs(company(cid) + "/foodRecipes");
        List<String> types = new ArrayList<>();
        for (DocumentSnapshot d : all) if (foodType != null && foodType.equals(d.get("dtype")) && types.isEmpty()) types.add(foodType);
        return foodPage(matching(all, "name", str(b, "q"), types), b, d -> trainerFood(d.getReference().getPath(), d.getData(), false));
    }

    /** One page of foods; next is the offset of the following page, or absent on the last one. */
    private static Object foodPage(List<DocumentSnapshot> found, JsonObject b, java.util.function.Function<DocumentSnapshot, Object> toItem) {
        int offset = 0;
        JsonElement next = b.get("next");
        if (next != null && next.isJsonObject() && next.getAsJsonObject().has("offset")) offset = (int) next.getAsJsonObject().get("offset").getAsDouble();
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < Math.min(found.size(), offset + FOOD_PAGE); i++) items.add(toItem.apply(found.get(i)));
        return obj("foodItems", items, "next", offset + FOOD_PAGE < found.size() ? obj("offset", offset + FOOD_PAGE) : null);
    }

    private static Object foodDetail(Req r, Matcher m) throws Exception {
        r.uid();
        JsonObject b = r.json();
        String cid = need(b, "cid"), tid = str(b, "tid"), id = str(b, "id");
        if (id != null && !id.contains("/") && doc("foods/" + id) == null)
            for (DocumentSnapshot d : docs("foods")) if (id.equals(d.get("fdcId"))) id = d.getId();
        String path = id != null ? (id.contains("/") ? id : "foods/" + id)
                : tid != null ? (tid.contains("/") ? tid : company(cid) + "/foodRecipes/" + tid) : null;
        Map<String, Object> d = path == null ? null : doc(path);
        if (d == null) throw new Fail(404, "This food is no longer available");
        return obj("foodItem", path.startsWith("foods/") ? libraryFood(lastSegment(path), d) : trainerFood(path, d, true));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> libraryFood(String id, Map<String, Object> d) {
        Map<String, Object> out = (Map<String, Object>) plain(d);
        out.remove("upc");
        out.put("id", id);
        return out;
    }

    /**
     * A trainer's food or recipe (the document at path) as a search item; its id is the document's id. Its ingredients,
     * steps and documents come only with the detail answer (the app adds them to the search item's cells then).
     */
    private static Map<String, Object> trainerFood(String path, Map<String, Object> d, boolean detail) {
        List<Object> media = new ArrayList<>();
        for (Object o : list(d.get("media"))) media.add(obj("type", map(o).get("type"), "url", map(o).get("urls")));
        Map<String, Object> out = obj("type", d.get("dtype"), "title", d.get("name"), "title_locales", d.get("name_locales"), "description", d.get("description"),
                "description_locales", d.get("description_locales"), "duration", d.get("duration"), "ref_name", d.get("name"), "ref_name_lowercase", lower(d.get("name")),
                "thumbnail", d.get("thumbnail"), "serving", d.get("serving"), "serving_type", d.get("serving_type"), "serving_unit", d.get("serving_unit"),
                "serving_size", d.get("serving_size"), "fdcId", d.get("fdcId"), "id", lastSegment(path), "macros", d.get("macro"), "media", media);
        if (detail) out.putAll(obj("ingredients", d.get("ingredients"), "ingredientsv2", d.get("ingredientsv2"), "steps", d.get("steps"), "document", d.get("document")));
        return out;
    }

    private static String lower(Object o) {
        return o == null ? null : o.toString().toLowerCase(Locale.ROOT);
    }

    // ---- adding programs and meal plans to the user's plan

    /**
     * Copies the program's days into the plan's weeks from startDate (skipping dayOffset days of the program) in the
     * weeks' "b" slots, records the range in the plan's wom (mlm for meal programs) and extends assigned_till.
     */
    private static Object scheduleProgram(Req r, Matcher m) throws Exception {
        String uid = r.uid();
        JsonObject b = r.json();
        String cid = need(b, "cid"), oid = need(b, "oid");
        boolean meal = "mealSchedules".equalsIgnoreCase(str(b, "type"));
        Map<String, Object> program = doc(company(cid) + (meal ? "/mealSchedules/" : "/schedules/") + oid);
        if (program == null) throw new Fail(404, "This program is no longer available");
        PlanEdit plan = new PlanEdit(cid, uid);
        int first = plan.dayOf(need(b, "startDate"));
        int offset = b.has("dayOffset") && !b.get("dayOffset").isJsonNull() ? b.get("dayOffset").getAsInt() : 0;
        int length = Math.min(intOf(program.get("duration"), map(program.get("data")).size() * 7) - offset, plan.days - first);
        if (offset < 0 || length <= 0) throw new Fail(400, "Pick a start day within the program and your plan");
        for (int k = 0; k < length; k++) {
            int sd = offset + k;
            Map<String, Object> entry = at(map(program.get("data")), "w" + (sd / 7 + 1), "d" + (sd % 7 + 1));
            Map<String, Object> day = plan.day(first + k);
            String main = s(entry.get("main"));
            if (meal) {
                if (main == null || doc(company(cid) + "/meals/" + main) == null) day.remove("mb");
                else plan.putMeal(day, "mb", main);
                continue;
            }
            List<Object> slot = new ArrayList<>();
            if (main != null) slot.add(main);
            for (Object o : list(entry.get("other"))) slot.add(s(o));
            if (slot.isEmpty()) slot.add("rest");
            for (Object w : slot) {
                Map<String, Object> workout = "rest".equals(w) ? null : doc(company(cid) + "/workouts/" + w);
                if (workout != null) child(day, "copy").put((String) w, workout);
            }
            day.put("wb", slot);
            day.put("w_opt", truth(entry.get("w_opt")));
        }
        Map<String, Object> masters = child(plan.data, meal ? "mlm" : "wom");
        List<Object> ranges = new ArrayList<>(list(masters.get(oid)));
        ranges.add(obj("s", first, "d", length, "o", offset));
        masters.put(oid, ranges);
        plan.save(first + length - 1);
        return obj("message", "Added " + program.get("title") + " to your schedule", "autotrial", program.get("autotrial"));
    }

    private static Object scheduleMealPlan(Req r, Matcher m) throws Exception {
        String uid = r.uid();
        JsonObject b = r.json();
        String cid = need(b, "cid"), oid = need(b, "oid");
        if (doc(company(cid) + "/meals/" + oid) == null) throw new Fail(404, "This meal plan is no longer available");
        PlanEdit plan = new PlanEdit(cid, uid);
        int day = plan.dayOf(need(b, "startDate"));
        plan.putMeal(plan.day(day), "mb", oid);
        plan.save(day);
        return obj("message", "Meal plan added to your schedule");
    }

    private static Map<String, Object> child(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (!(v instanceof Map)) m.put(key, v = new LinkedHashMap<String, Object>());
        return map(v);
    }

    /** The user's active plan being changed; a week the plan lists more than once gets its own copy before it changes. */
    private static final class PlanEdit {
        final String cid, planPath, userPath;
        final Map<String, Object> data, user;
        final LocalDate start;
        final int days;
        final List<Object> weeks;
        final Map<String, Map<String, Object>> changed = new LinkedHashMap<>();

        PlanEdit(String cid, String uid) throws Fail {
            DocumentSnapshot p = needProfile(cid, uid);
            this.cid = cid;
            userPath = p.getReference().getPath();
            user = p.getData();
            String aplan = s(user.get("aplan"));
            data = aplan == null ? null : doc("plans/" + aplan);
            if (data == null) throw new Fail(403, "You need a plan before you can add programs to your schedule");
            if (!"activated".equals(data.get("state")) || "expired".equals(user.get("current_plan_status")))
                throw new Fail(403, "Your plan has ended. Renew it to add programs to your schedule.");
            planPath = "plans/" + aplan;
            start = LocalDate.parse(s(data.get("start_date")), DAY);
            weeks = new ArrayList<>(list(data.get("weeks")));
            days = data.get("subs_duration") != null ? intOf(data.get("subs_duration"), 0) : intOf(data.get("duration"), weeks.size() * 7);
        }

        int dayOf(String date) throws Fail {
            int d;
            try {
                d = (int) ChronoUnit.DAYS.between(start, LocalDate.parse(date, DAY));
            } catch (RuntimeException e) {
                throw new Fail(400, "The start date must be yyyyMMdd");
            }
            if (d < 0 || d >= Math.min(days, weeks.size() * 7)) throw new Fail(400, "Pick a date within your plan");
            return d;
        }

        Map<String, Object> day(int index) {
            int w = index / 7;
            String path = ((DocumentReference) weeks.get(w)).getPath();
            Map<String, Object> week = changed.get(path);
            if (week == null) {
                week = doc(path) != null ? doc(path) : new LinkedHashMap<>();
                int uses = 0, first = -1;
                for (int i = 0; i < weeks.size(); i++)
                    if (((DocumentReference) weeks.get(i)).getPath().equals(path)) {
                        uses++;
                        if (first < 0) first = i;
                    }
                if (uses > 1) {
                    String copy = planPath + "/weeks/w" + (w + 1);
                    for (int n = 2; doc(copy) != null || changed.containsKey(copy); n++) copy = planPath + "/weeks/w" + (w + 1) + "-" + n;
                    // day ids key the user's logs: the first use of a week keeps them, unless another week already took them
                    boolean keepIds = w == first && !idsElsewhere(path, week);
                    path = copy;
                    weeks.set(w, ref(path));
                    if (!keepIds) for (Object d : child(week, "data").values()) if (map(d).get("id") != null) map(d).put("id", map(d).get("id") + "-" + (w + 1));
                }
                changed.put(path, week);
            }
            return child(child(week, "data"), "d" + (index % 7 + 1));
        }

        /** Whether a week of the plan other than the one at path has a day with one of this week's day ids. */
        boolean idsElsewhere(String path, Map<String, Object> week) {
            List<Object> ids = new ArrayList<>();
            for (Object d : map(week.get("data")).values()) if (map(d).get("id") != null) ids.add(map(d).get("id"));
            List<String> seen = new ArrayList<>();
            for (Object o : weeks) {
                String p = ((DocumentReference) o).getPath();
                if (p.equals(path) || seen.contains(p)) continue;
                seen.add(p);
                Map<String, Object> other = changed.containsKey(p) ? changed.get(p) : doc(p);
                for (Object d : map(other == null ? null : other.get("data")).values()) if (ids.contains(map(d).get("id"))) return true;
            }
            return false;
        }

        void putMeal(Map<String, Object> day, String slot, String mealId) {
            day.put(slot, obj("single", mealId));
            child(day, "copy").put(mealId, doc(company(cid) + "/meals/" + mealId));
        }

        void save(int lastDay) {
            for (Map.Entry<String, Map<String, Object>> e : changed.entrySet()) set(e.getKey(), e.getValue());
            data.put("weeks", weeks);
            set(planPath, data);
            String till = start.plusDays(lastDay).format(DAY);
            if (s(user.get("assigned_till")) == null || till.compareTo(s(user.get("assigned_till"))) > 0)
                db().document(userPath).update("assigned_till", till);
        }
    }

    // ---- FoodData Central, answered from the foods library (fdcId, nutrients per 100 g)

    private static Object fdcFood(Req r, Matcher m) throws Fail {
        // Only the fdcId path segment is read. FoodData Central requires an api_key query
        // parameter, which is neither checked nor needed here, and its other parameters, such as
        // format or nutrients, are ignored.
        for (DocumentSnapshot d : docs("foods")) if (m.group(2).equals(d.get("fdcId"))) return fdcDetails(d.getData());
        throw new Fail(404, "No food with fdcId " + m.group(2));
    }

    private static Object fdcSearch(Req r, Matcher m) {
        List<DocumentSnapshot> found = new ArrayList<>();
        // FoodData Central ranks its search hits by relevance. Here the hits are library foods
        // that have an fdcId and whose title holds every query word, ordered by title. The
        // dataType, sortBy and other filter parameters are ignored, and no api_key is asked for.
        for (DocumentSnapshot d : matching(docs("foods"), "title", r.query.get("query"), null)) if (d.get("fdcId") != null) found.add(d);
        // pageSize and pageNumber are only raised to at least 1. FoodData Central caps pageSize at
        // 200, but no upper limit applies here.
        int size = Math.max(1, Integer.parseInt(r.query.getOrDefault("pageSize", "50"))), pg = Math.max(1, Integer.parseInt(r.query.getOrDefault("pageNumber", "1")));
        List<Object> foods = new ArrayList<>();
        for (int i = (pg - 1) * size; i < Math.min(found.size(), pg * size); i++) foods.add(fdcDetails(found.get(i).getData()));
        // The search answer carries only these four fields, while FoodData Central's also includes
        // foodSearchCriteria and aggregations.
        return obj("totalHits", found.size(), "currentPage", pg, "totalPages", (found.size() + size - 1) / size, "foods", foods);
    }

    private static Map<String, Object> fdcDetails(Map<String, Object> d) {
        double size = num(d.get("serving_size")) == null || num(d.get("serving_size")) == 0 ? 100 : num(d.get("serving_size"));
        Map<String, Object> macros = map(d.get("macros"));
        List<Object> nutrients = new ArrayList<>();
        // Only energy, protein, fat and carbohydrate are reported, taken from the food's macros
        // map. FoodData Central lists every nutrient it holds for a food.
        Object[][] table = {{1008L, "208", "Energy", "kcal", "calories"}, {1003L, "203", "Protein", "g", "protein"},
                {1004L, "204", "Total lipid (fat)", "g", "fat"}, {1005L, "205", "Carbohydrate, by difference", "g", "carbs"}};
        for (Object[] t : table) {
            Double v = num(macros.get((String) t[4]));
            if (v != null) nutrients.add(obj("type", "FoodNutrient", "id", t[0], "amount", Math.round(v * 10000 / size) / 100.0,
                    "nutrient", obj("id", t[0], "number", t[1], "name", t[2], "unitName", t[3])));
        }
        // Every food is described as a Branded item with data source LI, whatever it is. FoodData
        // Central also returns Foundation, SR Legacy and Survey foods, whose answers have other
        // fields.
        return obj("foodClass", "Branded", "description", d.get("title"), "gtinUpc", d.get("upc"), "dataSource", "LI", "dataType", "Branded",
                "fdcId", Long.parseLong(s(d.get("fdcId"))), "servingSize", size, "servingSizeUnit", d.get("serving_unit"),
                "householdServingFullText", "1 " + d.get("serving"), "foodNutrients", nutrients);
    }
}
