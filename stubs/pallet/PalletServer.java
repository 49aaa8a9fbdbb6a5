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
    /** Push tokens by user id (push_notice) and the beacon notices shown, "user uuid beacon_id" (beacon_notice). */
    public final Map<String, String> pushTokens = new java.util.concurrent.ConcurrentHashMap<>();
    public final java.util.List<String> beaconNoticesShown = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Per user id: the ids of the news the user has read. */
    private final Map<String, Set<String>> readNews = new HashMap<>();

    public PalletServer(File dataFile) throws Exception {
        dir = dataFile.getAbsoluteFile().getParentFile();
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
        credentials = "Basic " + Base64.getEncoder().encodeToString(
                (data.getAttribute("user") + ":" + data.getAttribute("pass")).getBytes(StandardCharsets.UTF_8));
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
        System.out.println(exchange.getRequestMethod() + " /" + request + " " + params);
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
                case "push_notice":
                    pushTokens.put(params.getOrDefault("users_id", ""), params.getOrDefault("token", ""));
                    xml = "<root><result>OK</result></root>";
                    break;
                case "beacon":
                    xml = beacons();
                    break;
                case "beacon_notice":
                    beaconNoticesShown.add(params.get("users_id") + " " + params.get("uuid") + " " + params.get("beacon_id"));
                    xml = "<root><result>OK</result></root>";
                    break;
                case "beacon_ad":
                    xml = beaconsShown(params.get("users_id"));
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
        return xml.append("</info></root>").toString();
    }

    /** The beacons and the notice each one shows, as the app's BeaconData reads them. */
    private String beacons() {
        StringBuilder xml = new StringBuilder("<root>");
        list(xml, "beacons", null);
        return xml.append("</root>").toString();
    }

    /** The beacons whose notice the user was shown, in the same form. */
    private String beaconsShown(String user) {
        StringBuilder xml = new StringBuilder("<root><beacons>");
        for (String shown : beaconNoticesShown) {
            String[] fields = shown.split(" ");
            if (fields[0].equals(user)) {
                xml.append("<resource>");
                leaf(xml, "uuid", fields[1]);
                leaf(xml, "beacon_id", fields[2]);
                xml.append("</resource>");
            }
        }
        return xml.append("</beacons></root>").toString();
    }

    private void image(HttpExchange exchange, String id) throws IOException {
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
