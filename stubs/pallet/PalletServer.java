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
}
