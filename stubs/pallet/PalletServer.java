package pallet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the app's own server, which can't be had: a small working replacement on the
 * JDK's HTTP server. It answers the app's POST requests (path = the request name of the config
 * asset's API section) in the XML forms the app's parsers read, from the seed data in
 * stubs/data.xml. Start: java stubs/pallet/PalletServer.java [stubs/data.xml]
 */
public class PalletServer {
    private final File dir;
    private final Element data;
    private final String credentials;
    private HttpServer server;
    /** Uploaded images: id to [owner's users_id, bytes]; ids follow the seed data's. */
    private final Map<Integer, Object[]> uploads = new HashMap<>();
    private int nextImageId = 1000;
    /** Each user's reservations and timeline posts: one field map per record, with its users_id. */
    private final java.util.List<Map<String, String>> reservations = new java.util.ArrayList<>();
    private final java.util.List<Map<String, String>> timeline = new java.util.ArrayList<>();
    private int nextRecordId = 100;
    /** Per user id: the ids of the news the user has read. */
    private final Map<String, Set<String>> readNews = new HashMap<>();
    /** Each user's favourite shop ids, seeded from the data file, changed by favorite_regist/_delete. */
    private final Map<String, java.util.LinkedHashSet<String>> favorites = new HashMap<>();
    /** Users by id, each a map of the fields the user answer carries; seeded from the data file. */
    private final Map<String, Map<String, String>> users = new java.util.LinkedHashMap<>();
    /** Installs registered by the first start of the app. */
    private int installs;

    public PalletServer(File dataFile) throws Exception {
        dir = dataFile.getAbsoluteFile().getParentFile();
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
        credentials = "Basic " + Base64.getEncoder().encodeToString(
                (data.getAttribute("user") + ":" + data.getAttribute("pass")).getBytes(StandardCharsets.UTF_8));
        seed("reservations", reservations);
        seed("timeline", timeline);
        for (Element favorite : elements(child(data, "favorites"))) {
            favorites.computeIfAbsent(favorite.getAttribute("customer_id"), k -> new java.util.LinkedHashSet<>())
                    .add(favorite.getAttribute("shop_id"));
        }
        for (Element user : elements(child(data, "users"))) {
            Map<String, String> fields = new java.util.LinkedHashMap<>();
            for (int i = 0; i < user.getAttributes().getLength(); i++) {
                fields.put(user.getAttributes().item(i).getNodeName(), user.getAttributes().item(i).getNodeValue());
            }
            users.put(fields.get("users_id"), fields);
        }
    }

    public static void main(String[] args) throws Exception {
        PalletServer server = new PalletServer(new File(args.length > 0 ? args[0] : "stubs/data.xml"));
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.data.getAttribute("port"));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(data.getAttribute("port"))), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println(exchange.getRequestMethod() + " /" + request + " "
                + params.toString().replaceAll("=([^,}]{60})[^,}]+", "=$1..."));
        try {
            if (request.equals("image")) {
                // The app sends no credentials for images over http; wrong ones are refused.
                if (auth != null && !auth.equals(credentials)) {
                    send(exchange, 401, "text/plain", new byte[0]);
                } else {
                    image(exchange, params.get("id"));
                }
                return;
            }
            if (request.equals("staticmap")) {
                // Stand-in for the map service, which can't be had: one plain map picture for any place.
                send(exchange, 200, "image/png", Files.readAllBytes(new File(dir, "images/map.png").toPath()));
                return;
            }
            if (!credentials.equals(auth) || !data.getAttribute("apps_id").equals(params.get("apps_id"))) {
                send(exchange, 401, "text/plain", new byte[0]);
                return;
            }
            String xml;
            switch (request) {
                case "apps":
                    xml = apps();
                    break;
                case "basis":
                    xml = basis();
                    break;
                case "image_regist":
                    xml = imageRegist(params);
                    break;
                case "reserve_request":
                    xml = records(reservations, params, "id", "content", "author", "reserve_date",
                            "reserve_time_start", "reserve_time_end", "modified");
                    break;
                case "reserve_add_request":
                    xml = reserveAdd(params);
                    break;
                case "timeline_request":
                    xml = records(timeline, params, "id", "type", "content", "entry_date",
                            "image1_id", "image2_id", "image3_id", "image4_id", "unread");
                    break;
                case "timeline_add_request":
                    xml = timelineAdd(params);
                    break;
                case "news_first":
                    xml = newsFirst();
                    break;
                case "news":
                    xml = news(params.get("id"));
                    break;
                case "news_read":
                    xml = newsRead(params);
                    break;
                case "menu":
                    xml = menu();
                    break;
                case "GET_SHOP":
                    xml = "<root>" + shops() + "</root>";
                    break;
                case "shop_reserve":
                    xml = "<root>" + list("required_shops") + "</root>";
                    break;
                case "favorite":
                case "favorite_regist":
                case "favorite_delete":
                    xml = favorite(request, params.get("customer_id"), params.get("shop_id"));
                    break;
                case "coupon_request":
                    xml = coupons(params.get("users_id"));
                    break;
                case "coupon_use_request":
                case "coupon_scratch_request":
                    xml = markIssue(params.get("users_id"), params.get("id"),
                            request.equals("coupon_use_request") ? "used_flag" : "scratched_flag");
                    break;
                case "coupon_add_request":
                    addIssue(params.get("users_id"), params.get("coupons_id"));
                    xml = "<root><result>ok</result></root>";
                    break;
                case "stamp_quantity":
                    xml = stampCards(params.get("users_id"));
                    break;
                case "stamp_request":
                    xml = stamps(params.get("users_id"));
                    break;
                case "stamp_add_request":
                    xml = addStamp(params.get("users_id"), params.get("name"), params.get("value"));
                    break;
                case "stamp_coupon_request":
                    xml = completeCard(params.get("users_id"));
                    break;
                case "stamp_use_request":
                    useStamps(params.get("users_id"), Integer.parseInt(params.get("quantity")));
                    xml = stamps(params.get("users_id"));
                    break;
                case "qrcode_check":
                    xml = checkQr(params.get("users_id"), params.get("qr_id"));
                    break;
                case "firstboot_regist":
                    installs++;
                    xml = "<root><result>1</result></root>";
                    break;
                case "user":
                    xml = user(users.get(params.get("users_id")));
                    break;
                case "user_regist":
                    xml = user(registerUser(params));
                    break;
                case "user_update":
                    xml = user(updateUser(users.get(params.get("users_id")), params));
                    break;
                case "user_check":
                    xml = user(userWith("transfer_code", params.get("TRANSFER")));
                    break;
                case "user_invite":
                    xml = user(invite(users.get(params.get("users_id")), userWith("invite_code", params.get("INVITE"))));
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
            }
            send(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    /** AppData: the maintenance state, the app's settings and the top images. */
    private String apps() {
        Element maintenance = child(data, "maintenance");
        StringBuilder xml = new StringBuilder("<root>");
        leaf(xml, "maintenance_flg", maintenance.getAttribute("flag"));
        leaf(xml, "maintenance_text", maintenance.getTextContent().trim());
        leaves(xml, child(data, "app"));
        list(xml, "top_images", "file");
        list(xml, "qr_stamps", "valid_to");
        return xml.append("</root>").toString();
    }

    /** BaseData: the theme and button catalogues and the main shop's record. */
    private String basis() {
        StringBuilder xml = new StringBuilder("<root>");
        list(xml, "themes", null);
        list(xml, "buttons", null);
        xml.append("<info>");
        leaves(xml, child(data, "info"));
        return xml.append("</info>").append(shops()).append("</root>").toString();
    }

    /** The user answer: the user's fields in a "user" element, none for an unknown user. */
    private static String user(Map<String, String> fields) {
        StringBuilder xml = new StringBuilder("<root>");
        if (fields != null) {
            xml.append("<user>");
            for (Map.Entry<String, String> field : fields.entrySet()) {
                leaf(xml, field.getKey(), field.getValue());
            }
            xml.append("</user>");
        }
        return xml.append("</root>").toString();
    }

    /** The user whose field holds value (a transfer or invite code); null for an unknown code. */
    private Map<String, String> userWith(String field, String value) {
        for (Map<String, String> user : users.values()) {
            if (user.get(field) != null && user.get(field).equals(value)) {
                return user;
            }
        }
        return null;
    }

    /** Records who invited the user, once and not by the user itself; null when refused. */
    private static Map<String, String> invite(Map<String, String> user, Map<String, String> inviter) {
        if (user == null || inviter == null || inviter == user || !user.get("invited_by").equals("")) {
            return null;
        }
        user.put("invited_by", inviter.get("users_id"));
        return user;
    }

    /** A new user with the next id and member number and the fields of the form. */
    private synchronized Map<String, String> registerUser(Map<String, String> params) {
        int id = 1;
        int number = 1000001;
        for (Map<String, String> user : users.values()) {
            id = Math.max(id, Integer.parseInt(user.get("users_id")) + 1);
            number = Math.max(number, Integer.parseInt(user.get("member_number")) + 1);
        }
        Map<String, String> user = new java.util.LinkedHashMap<>();
        user.put("users_id", String.valueOf(id));
        user.put("member_number", String.valueOf(number));
        for (String key : new String[] {"name", "birthday", "card_number", "gender", "age",
                "property_param1", "property_param2", "rank", "invited_by"}) {
            user.put(key, "");
        }
        user.put("transfer_code", String.format("T%05d", id));
        user.put("invite_code", String.valueOf(number));
        users.put(user.get("users_id"), user);
        return updateUser(user, params);
    }

    /** The form's fields that are sent replace the user's; USER_NAME and USER_BIRTHDAY are name and birthday. */
    private static Map<String, String> updateUser(Map<String, String> user, Map<String, String> params) {
        if (user != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                String key = param.getKey().equals("membership_number") ? "card_number"
                        : param.getKey().startsWith("USER_") ? param.getKey().substring(5).toLowerCase() : param.getKey();
                if (user.containsKey(key) && !key.matches("users_id|member_number|rank|transfer_code|invite_code|invited_by")) {
                    user.put(key, param.getValue());
                }
            }
        }
        return user;
    }

    private void image(HttpExchange exchange, String id) throws IOException {
        Object[] upload;
        synchronized (uploads) {
            upload = id == null || !id.matches("\\d+") ? null : uploads.get(Integer.valueOf(id));
        }
        if (upload != null) {
            send(exchange, 200, "application/octet-stream", (byte[]) upload[1]);
            return;
        }
        NodeList all = data.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element image = (Element) all.item(i);
            if (image.hasAttribute("file") && image.getAttribute("image_id").equals(id)) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(dir, image.getAttribute("file")).toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    /** Stores the uploaded image (base64 in "image") for the user and answers its new id. */
    private String imageRegist(Map<String, String> params) {
        byte[] bytes = Base64.getDecoder().decode(params.getOrDefault("image", ""));
        if (bytes.length == 0) {
            return "<root><image_id>-1</image_id></root>";
        }
        synchronized (uploads) {
            int id = nextImageId++;
            uploads.put(id, new Object[] {params.get("users_id"), bytes});
            return "<root><image_id>" + id + "</image_id></root>";
        }
    }

    /** The seed records of a group of the data file (each entry's attributes). */
    private void seed(String group, java.util.List<Map<String, String>> records) {
        Element parent = child(data, group);
        for (Element entry : parent == null ? java.util.List.<Element>of() : elements(parent)) {
            Map<String, String> record = new HashMap<>();
            for (int i = 0; i < entry.getAttributes().getLength(); i++) {
                record.put(entry.getAttributes().item(i).getNodeName(), entry.getAttributes().item(i).getNodeValue());
            }
            records.add(record);
        }
    }

    /** The user's records, each a resource of the root with the given fields (empty ones left out). */
    private String records(java.util.List<Map<String, String>> records, Map<String, String> params, String... fields) {
        StringBuilder xml = new StringBuilder("<root>");
        synchronized (records) {
            for (Map<String, String> record : records) {
                if (record.get("users_id").equals(params.get("users_id"))) {
                    xml.append("<resource>");
                    for (String field : fields) {
                        if (!record.getOrDefault(field, "").equals("")) {
                            leaf(xml, field, record.get(field));
                        }
                    }
                    xml.append("</resource>");
                }
            }
        }
        return xml.append("</root>").toString();
    }

    /** The user's record with the id of the request, or null (a new one). */
    private static Map<String, String> find(java.util.List<Map<String, String>> records, Map<String, String> params) {
        for (Map<String, String> record : records) {
            if (record.get("id").equals(params.get("id")) && record.get("users_id").equals(params.get("users_id"))) {
                return record;
            }
        }
        return null;
    }

    /** Saves the reservation of the id (-1 = a new one); an empty content deletes it. */
    private String reserveAdd(Map<String, String> params) {
        synchronized (reservations) {
            Map<String, String> record = find(reservations, params);
            if (params.getOrDefault("content", "").equals("")) {
                reservations.remove(record);
                return "<root><id>" + params.get("id") + "</id></root>";
            }
            if (record == null) {
                record = new HashMap<>();
                record.put("id", String.valueOf(nextRecordId++));
                record.put("users_id", params.get("users_id"));
                record.put("author", params.get("users_id"));
                reservations.add(record);
            }
            String[] date = params.get("reserve_date").split("/");
            record.put("reserve_date", String.format("%s-%02d-%02d", date[0], Integer.parseInt(date[1]), Integer.parseInt(date[2])));
            record.put("content", params.get("content"));
            record.put("reserve_time_start", params.get("reserve_time_start") + ":00");
            String end = params.getOrDefault("reserve_time_end", "");
            record.put("reserve_time_end", end.equals("") ? "" : end + ":00");
            record.put("modified", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            return "<root><id>" + record.get("id") + "</id></root>";
        }
    }

    /** Saves the timeline post of the id (none = a new one) with its images; a blank content removes it. */
    private String timelineAdd(Map<String, String> params) {
        synchronized (timeline) {
            Map<String, String> record = find(timeline, params);
            if (params.getOrDefault("content", "").trim().equals("")) {
                timeline.remove(record);
                return "<root><id>" + params.get("id") + "</id></root>";
            }
            if (record == null) {
                record = new HashMap<>();
                record.put("id", String.valueOf(nextRecordId++));
                record.put("users_id", params.get("users_id"));
                record.put("type", "user");
                record.put("unread", "0");
                timeline.add(record);
            }
            record.put("entry_date", String.format("%s-%02d-%02d", params.get("year"),
                    Integer.parseInt(params.get("month")), Integer.parseInt(params.get("date"))));
            record.put("content", params.get("content"));
            for (int i = 1; i <= 4; i++) {
                record.put("image" + i + "_id", params.getOrDefault("image" + i + "_id", "0"));
            }
            return "<root><id>" + record.get("id") + "</id></root>";
        }
    }

    /** The start-up ads (DialogAdList): each entry a resource right under the root. */
    private String newsFirst() {
        StringBuilder xml = new StringBuilder();
        list(xml, "dialog_ads", null);
        return "<root>" + xml.substring("<dialog_ads>".length(), xml.length() - "</dialog_ads>".length()) + "</root>";
    }

    /** The news, and the ids of those the user has not read (unread_news_list). */
    private String news(String user) {
        StringBuilder xml = new StringBuilder("<root>");
        list(xml, "news", null);
        String unread = unread(user);
        leaf(xml, "unread_news_list", unread);
        leaf(xml, "unread_news_addnum", String.valueOf(unread.isEmpty() ? 0 : unread.split(",").length));
        return xml.append("</root>").toString();
    }

    /** Marks one news (news_id) read, or, given UNREAD_NEWS_LIST, leaves only those unread. */
    private String newsRead(Map<String, String> params) {
        Set<String> read = readNews.computeIfAbsent(params.get("id"), user -> new TreeSet<>());
        if (params.containsKey("UNREAD_NEWS_LIST")) {
            java.util.List<String> unread = java.util.Arrays.asList(params.get("UNREAD_NEWS_LIST").split(","));
            for (Element item : elements(child(data, "news"))) {
                if (!unread.contains(item.getAttribute("id"))) {
                    read.add(item.getAttribute("id"));
                }
            }
        } else {
            read.add(params.get("news_id"));
        }
        StringBuilder xml = new StringBuilder("<root>");
        leaf(xml, "result", "1");
        leaf(xml, "unread_news_list", unread(params.get("id")));
        return xml.append("</root>").toString();
    }

    private String unread(String user) {
        Set<String> read = readNews.getOrDefault(user, new TreeSet<>());
        StringBuilder ids = new StringBuilder();
        for (Element item : elements(child(data, "news"))) {
            if (!read.contains(item.getAttribute("id"))) {
                ids.append(ids.length() == 0 ? "" : ",").append(item.getAttribute("id"));
            }
        }
        return ids.toString();
    }

    /** The menu: its categories and their items. */
    private String menu() {
        StringBuilder xml = new StringBuilder("<root>");
        list(xml, "menu_categories", null);
        list(xml, "menu_items", null);
        return xml.append("</root>").toString().replace("menu_categories>", "categories>").replace("menu_items>", "menus>");
    }

    /**
     * The user's favourite shops; favorite_regist adds a known shop, favorite_delete removes one.
     * Each answers the list as it stands after the change.
     */
    private synchronized String favorite(String request, String customerId, String shopId) {
        if (customerId == null || customerId.equals("")) {
            throw new IllegalArgumentException("no customer_id");
        }
        java.util.LinkedHashSet<String> ids = favorites.computeIfAbsent(customerId, k -> new java.util.LinkedHashSet<>());
        if (request.equals("favorite_regist") && shopExists(shopId)) {
            ids.add(shopId);
        } else if (request.equals("favorite_delete")) {
            ids.remove(shopId);
        }
        StringBuilder xml = new StringBuilder("<root><favorites>");
        for (String id : ids) {
            xml.append("<resource>");
            leaf(xml, "shop_id", id);
            xml.append("</resource>");
        }
        return xml.append("</favorites></root>").toString();
    }

    private boolean shopExists(String shopId) {
        for (Element shop : elements(child(data, "shops"))) {
            if (shop.getAttribute("id").equals(shopId)) {
                return true;
            }
        }
        return false;
    }

    /** The shops with their branch status and category, and the shop categories. */
    private String shops() {
        StringBuilder xml = new StringBuilder();
        list(xml, "shops", null);
        list(xml, "shop_categories", null);
        return xml.toString();
    }

    /** A group's entries as &lt;resource&gt; elements straight under the document root. */
    private String list(String group) {
        StringBuilder xml = new StringBuilder();
        list(xml, group, null);
        return xml.substring(group.length() + 2, xml.length() - group.length() - 3);
    }

    /** A group of the data file: each entry's attributes, but the hidden one, become its fields. */
    private void list(StringBuilder xml, String group, String hidden) {
        xml.append('<').append(group).append('>');
        for (Element entry : elements(child(data, group))) {
            xml.append("<resource>");
            for (int i = 0; i < entry.getAttributes().getLength(); i++) {
                Node attribute = entry.getAttributes().item(i);
                if (!attribute.getNodeName().equals(hidden)) {
                    leaf(xml, attribute.getNodeName(), attribute.getNodeValue());
                }
            }
            xml.append("</resource>");
        }
        xml.append("</").append(group).append('>');
    }

    private static void leaves(StringBuilder xml, Element parent) {
        for (Element e : elements(parent)) {
            leaf(xml, e.getTagName(), e.getTextContent());
        }
    }

    private static void leaf(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }

    private static Element child(Element parent, String name) {
        return (Element) parent.getElementsByTagName(name).item(0);
    }

    private static Iterable<Element> elements(Element parent) {
        java.util.List<Element> list = new java.util.ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    /** The app's bodies are form text whose values are not always encoded. */
    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                    // kept as sent
                }
                params.put(pair.substring(0, eq), value);
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Coupons: the masters in <coupons>, the coupons issued to users in <coupon_issues>.

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    /** The coupon masters, then the user's issued coupons with the server's time. */
    private String coupons(String user) {
        StringBuilder xml = new StringBuilder("<root>");
        list(xml, "coupons", null);
        String now = new java.text.SimpleDateFormat(TIME).format(new java.util.Date());
        for (Element issue : userEntries("coupon_issues", user)) {
            xml.append("<resource>");
            for (String field : new String[] {"id", "coupons_id", "created", "scratched_flag", "used_flag"}) {
                leaf(xml, field, issue.getAttribute(field));
            }
            leaf(xml, "current_time", now);
            xml.append("</resource>");
        }
        return xml.append("</root>").toString();
    }

    /** Sets the flag of the user's issue; a coupon is used only once, scratching again changes nothing. */
    private String markIssue(String user, String id, String flag) {
        for (Element issue : userEntries("coupon_issues", user)) {
            if (issue.getAttribute("id").equals(id)) {
                if (flag.equals("used_flag") && issue.getAttribute(flag).equals("1")) {
                    return "<root><error>already used</error></root>";
                }
                issue.setAttribute(flag, "1");
                return "<root><result>ok</result></root>";
            }
        }
        return "<root><error>no such coupon</error></root>";
    }

    private void addIssue(String user, String couponId) {
        Element issues = child(data, "coupon_issues");
        Element issue = data.getOwnerDocument().createElement("resource");
        issue.setAttribute("id", String.valueOf(nextId(issues)));
        issue.setAttribute("users_id", user);
        issue.setAttribute("coupons_id", couponId);
        issue.setAttribute("created", new java.text.SimpleDateFormat(TIME).format(new java.util.Date()));
        issue.setAttribute("scratched_flag", "0");
        issue.setAttribute("used_flag", "0");
        issues.appendChild(issue);
    }

    // Stamps: a card per rank in <cards>, each user's rank in <stamp_users>, stamps in <stamps>.

    private Element stampUser(String user) {
        for (Element entry : userEntries("stamp_users", user)) {
            return entry;
        }
        Element entry = data.getOwnerDocument().createElement("resource");
        entry.setAttribute("users_id", user);
        entry.setAttribute("stamp_rank", "regular");
        entry.setAttribute("completed", "0");
        child(data, "stamp_users").appendChild(entry);
        return entry;
    }

    private Element card(String rank) {
        for (Element card : elements(child(data, "cards"))) {
            if (card.getAttribute("rank").equals(rank)) {
                return card;
            }
        }
        throw new IllegalStateException("no card for rank " + rank);
    }

    /** The user's rank and the card of each rank. */
    private String stampCards(String user) {
        StringBuilder xml = new StringBuilder("<root>");
        leaf(xml, "stamp_rank", stampUser(user).getAttribute("stamp_rank"));
        list(xml, "cards", null);
        return xml.append("</root>").toString();
    }

    /** The stamps on the user's card (those not yet turned into a coupon). */
    private java.util.List<Element> activeStamps(String user) {
        java.util.List<Element> active = new java.util.ArrayList<>();
        for (Element stamp : userEntries("stamps", user)) {
            if (!stamp.getAttribute("used").equals("1")) {
                active.add(stamp);
            }
        }
        return active;
    }

    private String stamps(String user) {
        StringBuilder xml = new StringBuilder("<root><result>ok</result>");
        leaf(xml, "users_id", user);
        for (Element stamp : activeStamps(user)) {
            xml.append("<resource>");
            for (String field : new String[] {"id", "users_id", "name", "value", "created", "modified"}) {
                leaf(xml, field, stamp.getAttribute(field));
            }
            xml.append("</resource>");
        }
        return xml.append("</root>").toString();
    }

    private String addStamp(String user, String name, String value) {
        if (name.startsWith("qr,") && !checkQr(user, name.substring(3)).contains("<result>OK")) {
            return "<root><error>the QR code can't be used</error></root>";
        }
        Element stamps = child(data, "stamps");
        Element stamp = data.getOwnerDocument().createElement("resource");
        String now = new java.text.SimpleDateFormat(TIME).format(new java.util.Date());
        stamp.setAttribute("id", String.valueOf(nextId(stamps)));
        stamp.setAttribute("users_id", user);
        stamp.setAttribute("name", name);
        stamp.setAttribute("value", value);
        stamp.setAttribute("created", now);
        stamp.setAttribute("modified", now);
        stamps.appendChild(stamp);
        return stamps(user);
    }

    private void useStamps(String user, int quantity) {
        for (Element stamp : activeStamps(user).subList(0, quantity)) {
            stamp.setAttribute("used", "1");
        }
    }

    /** A full card becomes its rank's coupon; after the rank's count of full cards the user ranks up. */
    private String completeCard(String user) {
        Element entry = stampUser(user);
        Element card = card(entry.getAttribute("stamp_rank"));
        int quantity = Integer.parseInt(card.getAttribute("quantity"));
        if (activeStamps(user).size() < quantity) {
            return "<root><error>the card is not full</error></root>";
        }
        useStamps(user, quantity);
        addIssue(user, card.getAttribute("coupons_id"));
        int completed = Integer.parseInt(entry.getAttribute("completed")) + 1;
        boolean rankUp = completed >= Integer.parseInt(card.getAttribute("rankup_count")) && !card.getAttribute("next").equals("");
        if (rankUp) {
            entry.setAttribute("stamp_rank", card.getAttribute("next"));
            completed = 0;
        }
        entry.setAttribute("completed", String.valueOf(completed));
        StringBuilder xml = new StringBuilder("<root><result>ok</result>");
        leaf(xml, "rankup", rankUp ? "1" : "0");
        leaf(xml, "stamp_rank", entry.getAttribute("stamp_rank"));
        leaf(xml, "rankup_count", String.valueOf(completed));
        return xml.append("</root>").toString();
    }

    /** A QR stamp code: 1 unknown, 2 one-time and already stamped by the user, 3 expired, 0 good. */
    private String checkQr(String user, String id) {
        for (Element qr : elements(child(data, "qr_stamps"))) {
            if (!qr.getAttribute("id").equals(id) || !qr.getAttribute("enabled").equals("1")) {
                continue;
            }
            String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
            int code = 0;
            if (!qr.getAttribute("valid_to").equals("") && qr.getAttribute("valid_to").compareTo(today) < 0) {
                code = 3;
            } else if (qr.getAttribute("onetime_flag").equals("1")) {
                for (Element stamp : userEntries("stamps", user)) {
                    if (stamp.getAttribute("name").equals("qr," + id)) {
                        code = 2;
                    }
                }
            }
            StringBuilder xml = new StringBuilder("<root>");
            leaf(xml, "result", code == 0 ? "OK" : "NG");
            leaf(xml, "result_code", String.valueOf(code));
            xml.append("<qr_stamp>");
            for (String field : new String[] {"id", "apps_id", "title", "quantity", "image_id"}) {
                leaf(xml, field, qr.getAttribute(field));
            }
            return xml.append("</qr_stamp></root>").toString();
        }
        return "<root><result>NG</result><result_code>1</result_code></root>";
    }

    private java.util.List<Element> userEntries(String group, String user) {
        java.util.List<Element> entries = new java.util.ArrayList<>();
        for (Element entry : elements(child(data, group))) {
            if (entry.getAttribute("users_id").equals(user)) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private static int nextId(Element group) {
        int id = 0;
        for (Element entry : elements(group)) {
            id = Math.max(id, Integer.parseInt(entry.getAttribute("id")));
        }
        return id + 1;
    }
}
