package com.jalvafen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the app's backend: the consumer API that ComUtilities calls under
 * https://app.jalvafen.com/index.php/v2, and the images it serves by id.
 * <p>
 * It answers on 127.0.0.1 under the same base path, keeps its state in memory, and starts from
 * seed.json beside this class. Point the app at it with the system property
 * {@code jalvafen.api=<baseUrl()>}. Run alone: {@code main(port)}; in-process: {@link #start(int)}.
 * Errors are a non-200 status with {"message": text}; a "mail" is a line in this server's log.
 */
public class Backend implements HttpHandler {
    /** The path the API lives under, as on the real server. */
    public static final String BASE_PATH = "/index.php/v2";
    private static final String PAGE_SIZE = "30";
    private static final String[] PROFILE_KEYS = {"id", "name", "email", "password", "address", "postal",
            "city", "phonenr", "gender", "dateOfBirth", "size", "imageUrl", "deviceToken"};
    private static final int[] IMAGE_COLOURS = {0x2E86AB, 0xE4572E, 0x6A994E, 0xF18F01, 0x3B3B98,
            0xB5838D, 0x1B998B, 0x5C4742};

    /** One consumer account and what the server keeps for it. */
    public static class Account {
        public final JSONObject profile;
        public String facebookToken = "";
        public String resetCode;
        public final Set<Integer> followed = new TreeSet<>();
        /** Offer id to rating, 1 liked (saved) or -1 disliked; a cleared rating is absent. */
        public final Map<Integer, Integer> ratings = new HashMap<>();
        public final Map<Integer, String> ratedAt = new HashMap<>();
        public final List<JSONObject> cards = new ArrayList<>();
        public final List<JSONObject> receipts = new ArrayList<>();
        public final List<JSONObject> vouchers = new ArrayList<>();

        Account(JSONObject profile) {
            this.profile = profile;
        }

        public int id() {
            return profile.optInt("id");
        }
    }

    /** A refused request: its HTTP status and the message the app shows. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Request {
        final String method;
        final String[] path;
        final Map<String, String> params;

        Request(String method, String[] path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        /** Matches the method and the path segments; "*" matches any one segment. */
        boolean is(String method, String pattern) {
            String[] p = pattern.split("/");
            if (!this.method.equals(method) || p.length != path.length) {
                return false;
            }
            for (int i = 0; i < p.length; i++) {
                if (!p[i].equals("*") && !p[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }

        String get(String key) {
            return params.get(key);
        }

        String get(String key, String fallback) {
            return params.containsKey(key) ? params.get(key) : fallback;
        }

        String need(String key) {
            String value = params.get(key);
            if (value == null || value.isEmpty()) {
                throw new Refusal(400, "The field " + key + " is missing.");
            }
            return value;
        }

        int number(String key, String fallback) {
            try {
                return Integer.parseInt(get(key, fallback).trim());
            } catch (NumberFormatException e) {
                throw new Refusal(400, "The field " + key + " is not a number.");
            }
        }

        Double decimal(String key) {
            try {
                return get(key) == null ? null : Double.valueOf(get(key).trim());
            } catch (NumberFormatException e) {
                throw new Refusal(400, "The field " + key + " is not a number.");
            }
        }

        int id(int segment) {
            try {
                return Integer.parseInt(path[segment]);
            } catch (NumberFormatException e) {
                throw new Refusal(404, "Nothing found with id " + path[segment] + ".");
            }
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<JSONObject> retailers = new ArrayList<>();
    private final List<JSONObject> categories = new ArrayList<>();
    private final List<JSONObject> offers = new ArrayList<>();
    private final List<JSONObject> carousel = new ArrayList<>();
    private final List<JSONObject> campaigns = new ArrayList<>();
    private final List<JSONObject> voucherTemplates = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private String lastResetCode;
    private int nextId = 10000;

    private Backend(int port) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(readAll(Backend.class.getResourceAsStream("seed.json")), "UTF-8"));
        addAll(retailers, seed.getJSONArray("retailers"));
        addAll(categories, seed.getJSONArray("categories"));
        addAll(offers, seed.getJSONArray("offers"));
        addAll(carousel, seed.getJSONArray("carousel"));
        addAll(campaigns, seed.getJSONArray("campaigns"));
        addAll(voucherTemplates, seed.getJSONArray("voucherTemplates"));
        JSONArray seedAccounts = seed.getJSONArray("accounts");
        for (int i = 0; i < seedAccounts.length(); i++) {
            JSONObject s = seedAccounts.getJSONObject(i);
            Account a = new Account(new JSONObject(s, PROFILE_KEYS));
            a.facebookToken = s.optString("facebookToken");
            JSONArray followed = s.getJSONArray("followedRetailers");
            for (int j = 0; j < followed.length(); j++) {
                a.followed.add(followed.getInt(j));
            }
            JSONArray ratings = s.getJSONArray("ratings");
            for (int j = 0; j < ratings.length(); j++) {
                JSONObject r = ratings.getJSONObject(j);
                a.ratings.put(r.getInt("offer"), r.getInt("rating"));
                a.ratedAt.put(r.getInt("offer"), r.getString("date"));
            }
            addAll(a.cards, s.getJSONArray("cards"));
            addAll(a.receipts, s.getJSONArray("receipts"));
            addAll(a.vouchers, s.getJSONArray("vouchers"));
            accounts.add(a);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static Backend start(int port) throws IOException {
        try {
            Backend backend = new Backend(port);
            backend.server.start();
            return backend;
        } catch (JSONException e) {
            throw new IOException("seed.json is not readable: " + e.getMessage(), e);
        }
    }

    /** Runs the server alone; the one argument is the port (default 8080). */
    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend running: -Djalvafen.api=" + backend.baseUrl());
    }

    /** The API base to set as the system property jalvafen.api. Images are at baseUrl()/images/{id}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account account(String email) {
        for (Account a : accounts) {
            if (a.profile.optString("email").equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    /** The account a login token belongs to, or null. */
    public synchronized Account session(String token) {
        return sessions.get(token);
    }

    /** Ends a login session, as the server does when it expires; its token is refused from then on. */
    public synchronized void endSession(String token) {
        sessions.remove(token);
    }

    public synchronized List<JSONObject> orders() {
        return new ArrayList<>(orders);
    }

    /** The carousel items the server serves, as a retailer publishes them; new ones are pushed. */
    public synchronized List<JSONObject> carousel() {
        return carousel;
    }

    /** The code of the last password-reset mail. */
    public synchronized String lastResetCode() {
        return lastResetCode;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if (!path.startsWith(BASE_PATH + "/")) {
                throw new Refusal(404, "Unknown request: " + method + " " + path);
            }
            String[] segments = path.substring(BASE_PATH.length() + 1).split("/");
            Map<String, String> params = new HashMap<>();
            readParams(exchange.getRequestURI().getRawQuery(), "UTF-8", params);
            if (method.equals("POST")) {
                // A form body is in the charset its Content-Type names, else ISO-8859-1.
                String form = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                String charset = form.toUpperCase(Locale.ROOT).contains("CHARSET=UTF-8") ? "UTF-8" : "ISO-8859-1";
                readParams(new String(readAll(exchange.getRequestBody()), "ISO-8859-1"), charset, params);
            }
            Request request = new Request(method, segments, params);
            if (request.is("GET", "images/*")) {
                type = "image/png";
                body = png(request.id(1));
            } else {
                JSONObject answer;
                synchronized (this) {
                    answer = route(request);
                }
                body = answer.toString().getBytes("UTF-8");
            }
        } catch (Refusal r) {
            status = r.status;
            body = message(r.getMessage());
            System.err.println("[backend] " + method + " " + path + ": " + status + " " + r.getMessage());
        } catch (Exception e) {
            status = 500;
            body = message("Internal error: " + e);
            e.printStackTrace();
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject route(Request q) throws JSONException {
        if (q.is("POST", "consumer/register")) return register(q);
        if (q.is("POST", "consumer/login")) return login(q);
        if (q.is("POST", "consumer/login/facebook")) return facebookLogin(q);
        if (q.is("POST", "consumer/password/forget")) return forgotPassword(q);
        if (q.is("POST", "consumer/password/reset")) return resetPassword(q);

        Account a = sessions.get(q.get("token", ""));
        if (a == null) {
            throw new Refusal(401, "You are not logged in, or your session has ended. Please log in again.");
        }
        if (q.is("POST", "consumer/login/updateDeviceToken")) {
            a.profile.put("deviceToken", q.get("device_token", ""));
            return ok();
        }
        if (q.is("POST", "consumer/profile/edit")) return editProfile(a, q);
        if (q.is("GET", "consumer/cards/list")) return ok().put("cards", cardsJson(a));
        if (q.is("POST", "consumer/cards/add")) return addCard(a, q);
        if (q.is("GET", "consumer/cards/*/points")) return ok().put("points", card(a, q.id(2)).optInt("points"));
        if (q.is("POST", "consumer/cards/*")) return editCard(a, q);
        if (q.is("DELETE", "consumer/cards/*")) {
            a.cards.remove(card(a, q.id(2)));
            return ok();
        }
        if (q.is("GET", "consumer/offers/carousel")) return ok().put("carousel_items", carouselJson(a, q.get("retailerId")));
        if (q.is("GET", "consumer/offers/carousel/*")) return ok().put("carousel_item", carouselItem(a, q.id(3)));
        if (q.is("GET", "consumer/offers/list") || q.is("GET", "consumer/search/offers")) {
            return ok().put("offers", offersJson(a, q));
        }
        if (q.is("GET", "consumer/offers/*")) return ok().put("offer", offerJson(a, offer(q.id(2))));
        if (q.is("POST", "consumer/offers/*/rating")) return rate(a, q);
        if (q.is("GET", "consumer/categories")) return ok().put("categories", categoriesJson(q));
        if (q.is("GET", "consumer/retailers/list")) {
            JSONArray list = new JSONArray();
            for (JSONObject r : retailers) {
                // Real retailers are those in the network; the others are only there to hold own cards.
                if ("1".equals(q.get("all")) || !r.optString("card_type").equals("Own")) {
                    list.put(retailerJson(a, r));
                }
            }
            return ok().put("retailers", list);
        }
        if (q.is("GET", "consumer/retailers/get/*")) return ok().put("retailer", retailerJson(a, retailer(q.id(3))));
        if (q.is("POST", "consumer/retailers/follow/*")) {
            a.followed.add(retailer(q.id(3)).getInt("id"));
            return ok();
        }
        if (q.is("DELETE", "consumer/retailers/follow/*")) {
            a.followed.remove(retailer(q.id(3)).getInt("id"));
            return ok();
        }
        if (q.is("GET", "consumer/receipts/list")) return ok().put("receipts", receiptsJson(a, a.receipts));
        if (q.is("GET", "consumer/search/receipts")) return ok().put("receipts", receiptsJson(a, searchReceipts(a, q.get("query", ""))));
        if (q.is("GET", "consumer/receipts/*")) return receiptJson(a, receipt(a, q.id(2)), ok(), true);
        if (q.is("GET", "consumer/vouchers")) return ok().put("vouchers", vouchersJson(a, q));
        if (q.is("GET", "consumer/vouchers/*")) return ok().put("voucher", voucherJson(a, voucher(a, q.id(2)), q.get("include", "")));
        if (q.is("GET", "consumer/campaigns")) return ok().put("campaigns", campaignsJson(a, q));
        if (q.is("POST", "consumer/orders")) return order(a, q);
        throw new Refusal(404, "Unknown request: " + q.method + " /" + join(q.path));
    }

    /*
     * Accounts
     */

    private JSONObject register(Request q) throws JSONException {
        String email = q.need("email");
        q.need("password");
        if (account(email) != null) {
            throw new Refusal(409, "An account with this email address already exists.");
        }
        JSONObject profile = new JSONObject().put("id", nextId++);
        for (String key : PROFILE_KEYS) {
            if (!key.equals("id")) {
                profile.put(key, q.get(key, ""));
            }
        }
        Account a = new Account(profile);
        a.facebookToken = q.get("facebookToken", "");
        accounts.add(a);
        return ok().put("id", a.id());
    }

    private JSONObject login(Request q) throws JSONException {
        Account a = account(q.need("email"));
        if (a == null || !a.profile.getString("password").equals(q.get("password", ""))) {
            throw new Refusal(401, "The email address or password is not correct.");
        }
        return newSession(a);
    }

    private JSONObject facebookLogin(Request q) throws JSONException {
        String facebookToken = q.need("facebookToken");
        for (Account a : accounts) {
            if (a.facebookToken.equals(facebookToken)) {
                return newSession(a);
            }
        }
        throw new Refusal(404, "No account is linked to this Facebook login.");
    }

    private JSONObject newSession(Account a) throws JSONException {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        sessions.put(token.toString(), a);
        JSONObject consumer = new JSONObject(a.profile.toString());
        JSONArray saved = new JSONArray();
        for (Map.Entry<Integer, Integer> rating : a.ratings.entrySet()) {
            if (rating.getValue() == 1) {
                saved.put(rating.getKey());
            }
        }
        consumer.put("savedOffers", saved).put("followedRetailers", new JSONArray(a.followed));
        return ok().put("token", token.toString()).put("id", a.id()).put("consumer", consumer);
    }

    private JSONObject forgotPassword(Request q) throws JSONException {
        Account a = account(q.need("email"));
        if (a == null) {
            throw new Refusal(404, "There is no account with this email address.");
        }
        a.resetCode = String.format("%06d", random.nextInt(1000000));
        lastResetCode = a.resetCode;
        System.out.println("[backend] mail to " + a.profile.getString("email") + ": your password reset code is "
                + a.resetCode);
        return ok();
    }

    private JSONObject resetPassword(Request q) throws JSONException {
        Account a = account(q.need("email"));
        if (a == null || a.resetCode == null || !a.resetCode.equals(q.get("code", "").trim())) {
            throw new Refusal(400, "The reset code is not correct.");
        }
        a.profile.put("password", q.need("password"));
        a.resetCode = null;
        return ok();
    }

    private JSONObject editProfile(Account a, Request q) throws JSONException {
        for (String key : new String[] {"address", "city", "postal", "phonenr"}) {
            if (q.get(key) != null) {
                a.profile.put(key, q.get(key));
            }
        }
        return ok();
    }

    /*
     * Cards
     */

    private JSONArray cardsJson(Account a) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : a.cards) {
            JSONObject r = retailer(c.getInt("retailerId"));
            list.put(new JSONObject(c.toString()).put("consumerId", a.id())
                    .put("card_type", r.getString("card_type")).put("retailer", retailerJson(a, r)));
        }
        return list;
    }

    private JSONObject card(Account a, int id) {
        for (JSONObject c : a.cards) {
            if (c.optInt("id") == id) {
                return c;
            }
        }
        throw new Refusal(404, "This card was not found.");
    }

    private JSONObject cardOf(Account a, int retailerId) {
        for (JSONObject c : a.cards) {
            if (c.optInt("retailerId") == retailerId) {
                return c;
            }
        }
        return null;
    }

    private JSONObject addCard(Account a, Request q) throws JSONException {
        JSONObject r = retailer(q.number("retailerId", ""));
        if (cardOf(a, r.getInt("id")) != null) {
            throw new Refusal(409, "You already have a card of this retailer.");
        }
        JSONObject card = new JSONObject().put("id", nextId++).put("retailerId", r.getInt("id"))
                .put("cardId", q.need("cardId")).put("note", "").put("favorite", false).put("points", 0)
                .put("dateAdded", now());
        a.cards.add(card);
        return ok().put("id", card.getInt("id"));
    }

    private JSONObject editCard(Account a, Request q) throws JSONException {
        JSONObject card = card(a, q.id(2));
        if (q.get("cardId") != null) {
            card.put("cardId", q.get("cardId"));
        }
        if (q.get("favorite") != null) {
            card.put("favorite", q.get("favorite").equals("1"));
        }
        if (q.get("note") != null) {
            card.put("note", q.get("note"));
        }
        return ok();
    }

    /*
     * Retailers and categories
     */

    private JSONObject retailer(int id) {
        for (JSONObject r : retailers) {
            if (r.optInt("id") == id) {
                return r;
            }
        }
        throw new Refusal(404, "This retailer was not found.");
    }

    /** One shape for every use: the retailer list's keys plus those a card's retailer is read with. */
    private JSONObject retailerJson(Account a, JSONObject r) throws JSONException {
        int id = r.getInt("id");
        return new JSONObject(r.toString()).put("logo_main_id", r.optInt("logo_white"))
                .put("phone", r.optString("phonenr")).put("following", a.followed.contains(id))
                .put("cardAdded", cardOf(a, id) != null);
    }

    private static String shortName(JSONObject r) {
        return r.optString("name").split("\\\\n")[0];
    }

    private JSONArray categoriesJson(Request q) {
        Set<Integer> wanted = null;
        Set<Integer> parents = ids(q.get("parentId"));
        String usedBy = q.get("usedByRetailerId");
        if (parents == null && usedBy != null) {
            // The categories the retailer's offers are in ("any": anyone's), with their ancestors.
            wanted = new HashSet<>();
            for (JSONObject o : offers) {
                if (usedBy.equals("any") || String.valueOf(o.optInt("retailer")).equals(usedBy.trim())) {
                    for (int c = o.optInt("category_id", 0); c != 0; c = category(c).optInt("parent_id", 0)) {
                        wanted.add(c);
                    }
                }
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject c : categories) {
            if (parents != null ? parents.contains(c.optInt("parent_id", 0))
                    : wanted == null || wanted.contains(c.optInt("id"))) {
                list.put(c);
            }
        }
        return list;
    }

    private JSONObject category(int id) {
        for (JSONObject c : categories) {
            if (c.optInt("id") == id) {
                return c;
            }
        }
        return new JSONObject();
    }

    /*
     * Offers and the carousel
     */

    private JSONObject offer(int id) {
        for (JSONObject o : offers) {
            if (o.optInt("id") == id) {
                return o;
            }
        }
        throw new Refusal(404, "This offer was not found.");
    }

    private JSONObject offerJson(Account a, JSONObject o) throws JSONException {
        int rating = rating(a, o.getInt("id"));
        return new JSONObject(o.toString()).put("retailer_logo_id", retailer(o.getInt("retailer")).optInt("logo_main"))
                .put("rating", rating).put("saved", rating == 1);
    }

    private static int rating(Account a, int offerId) {
        Integer rating = a.ratings.get(offerId);
        return rating == null ? 0 : rating;
    }

    private static double price(JSONObject o) {
        return o.has("actual_price") ? o.optDouble("actual_price") : o.optDouble("original_price", -1);
    }

    /** The offer list and search: every filter given applies, then the sort, then limit and skip. */
    private JSONArray offersJson(final Account a, Request q) throws JSONException {
        Set<Integer> retailerIds = ids(q.get("retailerId"));
        Set<Integer> categoryIds = ids(q.get("categoryId"));
        Set<Integer> ratings = ids(q.get("rating"));
        String[] words = q.get("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        Double min = q.decimal("priceMin");
        Double max = q.decimal("priceMax");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : offers) {
            int id = o.getInt("id");
            double price = price(o);
            if (retailerIds != null && !retailerIds.contains(o.getInt("retailer"))
                    // An empty category list means no category was chosen.
                    || categoryIds != null && !categoryIds.isEmpty() && !inCategories(o.optInt("category_id", 0), categoryIds)
                    || ratings != null && !ratings.contains(rating(a, id))
                    || !contains(o.optString("title") + " " + o.optString("description") + " "
                            + shortName(retailer(o.getInt("retailer"))), words)
                    // An offer without a price only passes the full price range.
                    || price < 0 && (min != null && min > 0 || max != null)
                    || price >= 0 && (min != null && price < min || max != null && price > max)) {
                continue;
            }
            found.add(o);
        }
        final String sort = q.get("sort", "-date");
        if (!sort.matches("[+-](title|price|date|date-rated)")) {
            throw new Refusal(400, "Unknown sort " + sort + ".");
        }
        final int direction = sort.startsWith("-") ? -1 : 1;
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                int c;
                switch (sort.substring(1)) {
                    case "title":
                        c = x.optString("title").compareToIgnoreCase(y.optString("title"));
                        break;
                    case "price":
                        // Offers without a price come last either way.
                        if (price(x) < 0 || price(y) < 0) {
                            return Boolean.compare(price(x) < 0, price(y) < 0);
                        }
                        c = Double.compare(price(x), price(y));
                        break;
                    case "date":
                        c = x.optString("date").compareTo(y.optString("date"));
                        break;
                    default:
                        c = ratedAt(a, x).compareTo(ratedAt(a, y));
                        break;
                }
                return c != 0 ? direction * c : Integer.compare(x.optInt("id"), y.optInt("id"));
            }
        });
        JSONArray list = new JSONArray();
        for (JSONObject o : page(found, q)) {
            list.put(offerJson(a, o));
        }
        return list;
    }

    private static String ratedAt(Account a, JSONObject o) {
        String date = a.ratedAt.get(o.optInt("id"));
        return date == null ? "" : date;
    }

    /** Whether the category or one of its ancestors is in the set. */
    private boolean inCategories(int categoryId, Set<Integer> categoryIds) {
        for (int c = categoryId; c != 0; c = category(c).optInt("parent_id", 0)) {
            if (categoryIds.contains(c)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject rate(Account a, Request q) throws JSONException {
        int id = offer(q.id(2)).getInt("id");
        int rating = q.number("rating", "");
        if (rating == 0) {
            a.ratings.remove(id);
            a.ratedAt.remove(id);
        } else if (rating == 1 || rating == -1) {
            a.ratings.put(id, rating);
            a.ratedAt.put(id, now());
        } else {
            throw new Refusal(400, "A rating is 1, -1 or 0.");
        }
        return new JSONObject().put("status", "ok");
    }

    /** Carousel items: an "offer" item is that offer; a "link" item leads to a retailer's category. */
    private JSONArray carouselJson(Account a, String retailerId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject item : carousel) {
            JSONObject json = item.has("offer") ? offerJson(a, offer(item.getInt("offer"))).put("type", "offer")
                    : new JSONObject(item.toString());
            if (retailerId == null || String.valueOf(json.getInt("retailer")).equals(retailerId.trim())) {
                list.put(json);
            }
        }
        return list;
    }

    private JSONObject carouselItem(Account a, int id) throws JSONException {
        JSONArray all = carouselJson(a, null);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) {
                return all.getJSONObject(i);
            }
        }
        throw new Refusal(404, "This carousel item was not found.");
    }

    /*
     * Receipts
     */

    private JSONObject receipt(Account a, int id) {
        for (JSONObject r : a.receipts) {
            if (r.optInt("id") == id) {
                return r;
            }
        }
        throw new Refusal(404, "This receipt was not found.");
    }

    /** Writes a receipt's fields into json: the amount is the items' total with a decimal comma. */
    private JSONObject receiptJson(Account a, JSONObject r, JSONObject json, boolean withItems) throws JSONException {
        JSONObject retailer = retailer(r.getInt("retailer"));
        JSONArray items = r.getJSONArray("items");
        JSONArray itemsJson = new JSONArray();
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            total += item.getInt("amount") * item.getDouble("price");
            itemsJson.put(new JSONObject(item.toString()).put("sale", r.getInt("id")).put("posId", r.getInt("pos"))
                    .put("retailerId", r.getInt("retailer")));
        }
        for (String key : new String[] {"id", "date", "pos", "retailer", "isJalvafen", "isWebSale", "status",
                "internalSaleId"}) {
            json.put(key, r.get(key));
        }
        json.put("amount", String.format(Locale.FRANCE, "%.2f", total)).put("consumerId", a.id())
                .put("retailerName", shortName(retailer));
        return withItems ? json.put("items", itemsJson) : json;
    }

    /** Receipts grouped by retailer, newest first. */
    private JSONArray receiptsJson(Account a, List<JSONObject> receipts) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>(receipts);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return y.optString("date").compareTo(x.optString("date"));
            }
        });
        Map<Integer, JSONArray> groups = new LinkedHashMap<>();
        for (JSONObject r : sorted) {
            if (!groups.containsKey(r.getInt("retailer"))) {
                groups.put(r.getInt("retailer"), new JSONArray());
            }
            groups.get(r.getInt("retailer")).put(receiptJson(a, r, new JSONObject(), false));
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, JSONArray> group : groups.entrySet()) {
            list.put(new JSONObject().put("retailerID", group.getKey())
                    .put("imageID", retailer(group.getKey()).optInt("logo_main")).put("receipts", group.getValue()));
        }
        return list;
    }

    /** Receipts whose retailer, items, sale id or amount hold every word of the query. */
    private List<JSONObject> searchReceipts(Account a, String query) throws JSONException {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : a.receipts) {
            JSONObject json = receiptJson(a, r, new JSONObject(), true);
            StringBuilder text = new StringBuilder(retailer(r.getInt("retailer")).optString("name"));
            text.append(' ').append(json.getString("internalSaleId")).append(' ').append(json.getString("amount"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                text.append(' ').append(items.getJSONObject(i).optString("name"));
            }
            if (contains(text.toString(), words)) {
                found.add(r);
            }
        }
        return found;
    }

    /*
     * Vouchers, campaigns and orders
     */

    private JSONObject voucher(Account a, int id) {
        for (JSONObject v : a.vouchers) {
            if (v.optInt("id") == id) {
                return v;
            }
        }
        throw new Refusal(404, "This voucher was not found.");
    }

    private JSONObject voucherJson(Account a, JSONObject v, String include) throws JSONException {
        JSONObject json = new JSONObject(v.toString()).put("consumerId", a.id());
        List<String> included = java.util.Arrays.asList(include.split(","));
        if (included.contains("retailer")) {
            json.put("retailer", retailerJson(a, retailer(v.getInt("retailerId"))));
        }
        if (included.contains("voucherTemplate")) {
            for (JSONObject t : voucherTemplates) {
                if (t.getInt("id") == v.getInt("voucherTemplateId")) {
                    json.put("voucherTemplate", t);
                }
            }
        }
        return json;
    }

    private JSONArray vouchersJson(Account a, Request q) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject v : page(byCreation(a.vouchers, q), q)) {
            list.put(voucherJson(a, v, q.get("include", "")));
        }
        return list;
    }

    private JSONArray campaignsJson(Account a, Request q) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : page(byCreation(campaigns, q), q)) {
            JSONObject json = new JSONObject(c.toString());
            if (java.util.Arrays.asList(q.get("include", "").split(",")).contains("retailer")) {
                json.put("retailer", retailerJson(a, retailer(c.getInt("retailerId"))));
            }
            list.put(json);
        }
        return list;
    }

    /** Vouchers and campaigns sort by when they were made: newest first unless the sort starts with "+". */
    private static List<JSONObject> byCreation(List<JSONObject> items, Request q) {
        final int direction = q.get("sort", "-").startsWith("+") ? 1 : -1;
        List<JSONObject> sorted = new ArrayList<>(items);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return direction * x.optString("createdAt").compareTo(y.optString("createdAt"));
            }
        });
        return sorted;
    }

    private JSONObject order(Account a, Request q) throws JSONException {
        JSONObject order = new JSONObject().put("id", nextId++).put("consumerId", a.id()).put("date", now());
        for (String key : new String[] {"retailerId", "name", "address", "email", "productId", "productName",
                "amount", "price"}) {
            order.put(key, q.get(key, ""));
        }
        orders.add(order);
        System.out.println("[backend] order " + order);
        return ok().put("id", order.getInt("id"));
    }

    /*
     * Helpers
     */

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static byte[] message(String text) throws IOException {
        try {
            return new JSONObject().put("message", text).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** A comma list of ids ("0, 1"); null when the parameter is absent, empty when its value is. */
    private static Set<Integer> ids(String list) {
        if (list == null) {
            return null;
        }
        Set<Integer> ids = new HashSet<>();
        for (String part : list.split(",")) {
            if (!part.trim().isEmpty()) {
                try {
                    ids.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException e) {
                    throw new Refusal(400, part.trim() + " is not an id.");
                }
            }
        }
        return ids;
    }

    private static boolean contains(String text, String[] words) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!lower.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static List<JSONObject> page(List<JSONObject> items, Request q) {
        int skip = Math.max(0, q.number("skip", "0"));
        int limit = Math.max(0, q.number("limit", PAGE_SIZE));
        return items.subList(Math.min(skip, items.size()), Math.min(skip + limit, items.size()));
    }

    private static String join(String[] parts) {
        StringBuilder s = new StringBuilder();
        for (String part : parts) {
            s.append(s.length() > 0 ? "/" : "").append(part);
        }
        return s.toString();
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    private static void readParams(String text, String charset, Map<String, String> into) throws IOException {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** A 64x64 PNG of one colour, picked by the image id. */
    private static byte[] png(int id) throws IOException {
        int size = 64;
        int rgb = IMAGE_COLOURS[Math.abs(id % IMAGE_COLOURS.length)];
        byte[] pixels = new byte[size * (1 + 3 * size)];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % (1 + 3 * size);
            // Each row starts with filter type 0, then red, green and blue per pixel.
            pixels[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(data);
        deflater.write(pixels);
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", data.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
