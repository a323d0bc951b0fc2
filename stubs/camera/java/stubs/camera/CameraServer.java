// A stand-in for the action camera: its HTTP interface on ports 80 and 8080, as the camera SDK uses it.
package stubs.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Keeps the camera's state: its mode (video at start), whether it records, and the files on its card.
 * A shutter on/off pair in video mode adds a video whose bytes it serves. Usage: CameraServer [ip].
 */
public class CameraServer {

    static final String DIR = "100GOPRO";
    static final String SSID = "CAMERA-STANDIN";

    /** A file on the card: its name, creation time (epoch seconds) and bytes. */
    static class CardFile {
        final String name;
        final long created;
        final byte[] bytes;

        CardFile(String name, long created, byte[] bytes) {
            this.name = name;
            this.created = created;
            this.bytes = bytes;
        }
    }

    private final List<CardFile> card = new ArrayList<>();
    private final byte[] thumbnail;
    private int modeGroup;              // 0 video, 1 photo, 2 multishot
    private final int[] subModes = new int[3];
    private long recordingSince;        // 0 when not recording
    private int nextFileNumber = 1;

    CameraServer() throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(40, 90, 160));
        graphics.fillRect(0, 0, 160, 120);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        thumbnail = jpeg.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        String ip = args.length > 0 ? args[0] : "127.0.0.9";
        CameraServer camera = new CameraServer();
        // both ports are bound before either starts, so a port in use ends the program
        HttpServer[] servers = {HttpServer.create(new InetSocketAddress(ip, 80), 0),
                HttpServer.create(new InetSocketAddress(ip, 8080), 0)};
        for (HttpServer server : servers) {
            server.createContext("/", camera::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("Camera stand-in on http://" + ip + ":80 and :8080");
    }

    void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        try {
            synchronized (this) {
                if (path.equals("/bacpac/cv")) {
                    reply(exchange, 200, "application/octet-stream", backpackInfo());
                } else if (path.equals("/gp/gpControl")) {
                    reply(exchange, 200, "application/json", settingsJson().getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/gp/gpControl/status")) {
                    reply(exchange, 200, "application/json", statusJson().getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/gp/gpControl/command/sub_mode")) {
                    reply(exchange, changeMode(query.get("mode"), query.get("sub_mode")), "text/plain", new byte[0]);
                } else if (path.equals("/gp/gpControl/command/shutter")) {
                    reply(exchange, shutter(query.get("p")), "text/plain", new byte[0]);
                } else if (path.equals("/gp/gpMediaList")) {
                    reply(exchange, 200, "application/json", mediaListJson().getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/gp/gpMediaMetadata")) {
                    CardFile file = find(query.get("p"));
                    // Any file on the card, video or photo, gets that same image as its metadata,
                    // where a real camera gives each file a thumbnail of its own content.
                    reply(exchange, file == null ? 404 : 200, "image/jpeg", file == null ? new byte[0] : thumbnail);
                } else if (path.startsWith("/videos/DCIM/")) {
                    CardFile file = find(path.substring("/videos/DCIM".length()));
                    reply(exchange, file == null ? 404 : 200, "video/mp4", file == null ? new byte[0] : file.bytes);
                } else {
                    reply(exchange, 404, "text/plain", new byte[0]);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Binary camera/model info: status 0, volume, model index 13 (gpControl), label, ..., version, name. */
    private byte[] backpackInfo() {
        ByteBuffer buffer = ByteBuffer.allocate(19 + SSID.length());
        buffer.put((byte) 0).put((byte) 1).put((byte) 13).put("HD".getBytes(StandardCharsets.US_ASCII));
        buffer.put(new byte[7]).put("HD4.02".getBytes(StandardCharsets.US_ASCII));
        buffer.put((byte) SSID.length()).put(SSID.getBytes(StandardCharsets.US_ASCII));
        return buffer.array();
    }

    private int changeMode(String mode, String subMode) {
        int group = parse(mode);
        int sub = parse(subMode);
        if (group < 0 || group > 2 || sub < 0 || sub > 2 || recordingSince != 0) {
            return 400;
        }
        modeGroup = group;
        subModes[group] = sub;
        return 200;
    }

    /** In video mode p=1 starts recording and p=0 stops it, which writes the video to the card. Else p=1 takes a photo. */
    private int shutter(String p) {
        if (modeGroup != 0) {
            if ("1".equals(p)) {
                String name = String.format("GOPR%04d.JPG", nextFileNumber++);
                // The photo's bytes are the shared thumbnail, not a picture taken by a sensor.
                card.add(new CardFile(name, System.currentTimeMillis() / 1000, thumbnail));
            }
            return 200;
        }
        if ("1".equals(p)) {
            if (recordingSince == 0) recordingSince = System.currentTimeMillis();
            return 200;
        }
        if ("0".equals(p)) {
            if (recordingSince != 0) {
                long seconds = Math.max(1, (System.currentTimeMillis() - recordingSince) / 1000);
                String name = String.format("GOPR%04d.MP4", nextFileNumber++);
                card.add(new CardFile(name, recordingSince / 1000, videoBytes(seconds)));
                recordingSince = 0;
            }
            return 200;
        }
        return 400;
    }

    /** An MP4 file header (ftyp) and a free box whose size grows with the recorded seconds. */
    private static byte[] videoBytes(long seconds) {
        // The video holds no frames, only a 24-byte ftyp box and a free box of 8 bytes plus 1024
        // per recorded second: 3 s gives 8 + 3072 = 3080, so a 3104-byte file, where a real
        // recording carries movie and media data.
        int freeSize = 8 + (int) seconds * 1024;
        ByteBuffer buffer = ByteBuffer.allocate(24 + freeSize);
        buffer.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512)
                .put("isomavc1".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(freeSize).put("free".getBytes(StandardCharsets.US_ASCII));
        return buffer.array();
    }

    private String statusJson() {
        int videos = 0;
        for (CardFile file : card) {
            if (file.name.endsWith(".MP4")) videos++;
        }
        Calendar now = Calendar.getInstance();
        String time = String.format("%%%02x%%%02x%%%02x%%%02x%%%02x%%%02x", now.get(Calendar.YEAR) - 2000,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        return "{\"status\":{\"2\":3,\"8\":0,\"10\":" + (recordingSince != 0 ? 1 : 0) + ",\"13\":0,\"33\":0,"
                + "\"34\":1000,\"35\":7200,\"38\":" + (card.size() - videos) + ",\"39\":" + videos
                + ",\"40\":\"" + time + "\",\"43\":" + modeGroup + ",\"44\":" + subModes[modeGroup]
                + ",\"55\":0,\"60\":500},"
                + "\"settings\":{\"68\":" + subModes[0] + ",\"69\":" + subModes[1] + ",\"70\":" + subModes[2] + "},"
                + "\"state\":{\"shutdown_pending\":false}}";
    }

    /** Oldest first, as a camera lists its card. */
    private String mediaListJson() {
        StringBuilder files = new StringBuilder();
        for (CardFile file : card) {
            if (files.length() > 0) files.append(',');
            files.append("{\"n\":\"").append(file.name).append("\",\"mod\":\"").append(file.created)
                    .append("\",\"s\":\"").append(file.bytes.length).append("\",\"ls\":\"-1\"}");
        }
        String media = card.isEmpty() ? "" : "{\"d\":\"" + DIR + "\",\"fs\":[" + files + "]}";
        return "{\"id\":\"3391838416\",\"media\":[" + media + "]}";
    }

    private static String settingsJson() {
        return "{\"version\":4.0,\"schema_version\":2.0,"
                + "\"info\":{\"model_name\":\"Camera stand-in\",\"model_number\":13,\"serial_number\":\"C0000000000001\","
                + "\"firmware_version\":\"HD4.02.05.00.00\",\"board_type\":\"0x05\",\"ap_ssid\":\"" + SSID + "\","
                + "\"ap_mac\":\"d89685000001\",\"ap_has_default_credentials\":\"0\",\"git_sha1\":\"\"},"
                + "\"modes\":["
                + mode(0, "video", 68, "\"Video\",\"TimeLapse Video\",\"Video + Photo\"") + ","
                + mode(1, "photo", 69, "\"Single\",\"Continuous\",\"Night\"") + ","
                + mode(2, "multi_shot", 70, "\"Burst\",\"TimeLapse\",\"NightLapse\"") + "],"
                + "\"commands\":["
                + command("GPCAMERA_SHUTTER", "Shutter", "/command/shutter") + ","
                + command("GPCAMERA_SUBMODE", "Sub Mode", "/command/sub_mode") + ","
                + command("GPCAMERA_MEDIA_LIST", "Media List", "/gp/gpMediaList") + "],"
                + "\"display_hints\":[],\"filters\":[],"
                + "\"services\":{\"media_list\":{\"description\":\"media list\",\"version\":1,\"url\":\"/gp/gpMediaList\"}}}";
    }

    private static String mode(int value, String segment, int settingId, String optionNames) {
        StringBuilder options = new StringBuilder();
        String[] names = optionNames.split(",");
        for (int i = 0; i < names.length; i++) {
            if (i > 0) options.append(',');
            options.append("{\"value\":").append(i).append(",\"display_name\":").append(names[i]).append('}');
        }
        return "{\"value\":" + value + ",\"path_segment\":\"" + segment + "\",\"settings\":[{\"id\":" + settingId
                + ",\"display_name\":\"Current Sub Mode\",\"path_segment\":\"current_sub_mode\",\"options\":["
                + options + "]}]}";
    }

    private static String command(String key, String name, String url) {
        return "{\"key\":\"" + key + "\",\"display_name\":\"" + name + "\",\"url\":\"" + url
                + "\",\"network_types\":[\"wifi\"],\"widget_type\":\"button\"}";
    }

    private CardFile find(String pathOnCamera) {
        if (pathOnCamera == null) return null;
        for (CardFile file : card) {
            if (pathOnCamera.equals("/" + DIR + "/" + file.name)) return file;
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
