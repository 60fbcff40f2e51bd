/*
 * Stand-in for the school-bus server that Session calls, which can't be reached here. A small
 * working replacement on this machine: it serves GET login, GET loc, POST comment and POST suggest
 * from the data file stubs/schoolbus.json, and prints and records each request with its fields.
 */
package com.evroren.schoolbus.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evroren.schoolbus.proto.Protoc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SchoolBusServer {
    private final JSONObject data;
    private final Map<String, Integer> nextStop = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public SchoolBusServer(String dataFile) throws IOException {
        data = JSONObject.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    /** Listens on this machine only, at the port of the given address, e.g. http://127.0.0.1:10005. */
    public SchoolBusServer start(String address) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(address.replaceAll(".*:", "").replace("/", ""))), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request received, with all its fields, oldest first: e.g. comment {"content":"…",…}. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery());
        fields.putAll(readForm(exchange));
        record(path, fields);
        byte[] body;
        String type = "application/x-protobuf";
        switch (path) {
            case "login":
                body = login(fields.get("user"), fields.get("pwd")).toByteArray();
                break;
            case "loc":
                body = locate(Integer.parseInt(fields.get("school")), fields.get("line")).toByteArray();
                break;
            case "comment":
            case "suggest":
                body = "ok".getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A user with no school when the phone and password don't match the data file. */
    private Protoc.User login(String phone, String password) {
        Protoc.User.Builder user = Protoc.User.newBuilder();
        for (Object o : data.getJSONArray("users")) {
            JSONObject entry = (JSONObject) o;
            if (entry.getString("phone").equals(phone) && entry.getString("password").equals(password)) {
                user.setName(phone);
                for (Object id : entry.getJSONArray("schools")) {
                    user.addSchool(school((Integer) id));
                }
            }
        }
        return user.build();
    }

    private Protoc.School school(int id) {
        JSONObject school = findSchool(id);
        Protoc.School.Builder builder = Protoc.School.newBuilder()
                .setId(id)
                .setName(school.getString("name"))
                .setEname(school.getString("ename"))
                .setLatitude(school.getDoubleValue("latitude"))
                .setLongitude(school.getDoubleValue("longitude"));
        for (Object line : school.getJSONArray("lines")) {
            builder.addLine(Protoc.Line.newBuilder().setName(((JSONObject) line).getString("name")));
        }
        return builder.build();
    }

    /** Each request for a line answers its next stop, so the bus moves along the data file's stops. */
    private synchronized Protoc.Location locate(int schoolId, String lineName) {
        Protoc.Location.Builder location = Protoc.Location.newBuilder();
        for (Object o : findSchool(schoolId).getJSONArray("lines")) {
            JSONObject line = (JSONObject) o;
            JSONArray stops = line.getJSONArray("stops");
            if (line.getString("name").equals(lineName) && stops.size() > 0) {
                String key = schoolId + "/" + lineName;
                int index = nextStop.getOrDefault(key, 0);
                nextStop.put(key, (index + 1) % stops.size());
                JSONObject stop = stops.getJSONObject(index);
                location.setNumber(line.getString("number"))
                        .setTime(stop.getString("time"))
                        .setLatitude(stop.getDoubleValue("latitude"))
                        .setLongitude(stop.getDoubleValue("longitude"));
            }
        }
        return location.build();
    }

    private JSONObject findSchool(int id) {
        for (Object o : data.getJSONArray("schools")) {
            if (((JSONObject) o).getIntValue("id") == id) {
                return (JSONObject) o;
            }
        }
        return new JSONObject();
    }

    private synchronized void record(String path, Map<String, String> fields) {
        String line = path + " " + new JSONObject(new TreeMap<String, Object>(fields)).toJSONString();
        requests.add(line);
        System.out.println("server: " + line);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
