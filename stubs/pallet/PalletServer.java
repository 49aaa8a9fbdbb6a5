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
    /** Users by id, each a map of the fields the user answer carries; seeded from the data file. */
    private final Map<String, Map<String, String>> users = new java.util.LinkedHashMap<>();
    /** Installs registered by the first start of the app. */
    private int installs;

    public PalletServer(File dataFile) throws Exception {
        dir = dataFile.getAbsoluteFile().getParentFile();
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
        credentials = "Basic " + Base64.getEncoder().encodeToString(
                (data.getAttribute("user") + ":" + data.getAttribute("pass")).getBytes(StandardCharsets.UTF_8));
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
        for (Element image : elements(child(data, "top_images"))) {
            if (image.getAttribute("image_id").equals(id)) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(dir, image.getAttribute("file")).toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", new byte[0]);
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
