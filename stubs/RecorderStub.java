package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.imageio.ImageIO;

/**
 * Stand-in for a network video recorder, a device that cannot be had here: a small HTTP server on
 * loopback that answers what the app's CameraClient sends, from its own state (cameras,
 * resolutions, stream mode, track position and speed, PTZ holder, relays). A connection that does
 * not start with an HTTP request (the app's https probe) is closed at once. Every answer but the
 * MJPEG stream closes its connection.
 *
 * Run by hand: java stubs/RecorderStub.java PORT USER PASSWORD [--no-mjpeg]
 */
public class RecorderStub {

    /** One camera of the configuration. */
    public static class Channel {
        final int id;
        final String name;
        final boolean track, ptz, io;
        public volatile String resolution = "CIF";
        public volatile String mode = "live";
        public volatile Date position = new Date();
        public volatile int speed = 0;
        public volatile String ptzHolder;
        public final Set<Integer> relaysOn = new ConcurrentSkipListSet<Integer>();

        Channel(int id, String name, boolean track, boolean ptz, boolean io) {
            this.id = id;
            this.name = name;
            this.track = track;
            this.ptz = ptz;
            this.io = io;
        }
    }

    private static final Map<String, String> TRACK_COMMANDS = new HashMap<String, String>();
    static {
        for (String[] pair : new String[][]{{"setPos", "pos"}, {"playFW", "play_fw"}, {"playBW", "play_bw"},
                {"singleFW", "single_fw"}, {"singleBW", "single_bw"}, {"pause", "pause"}}) {
            TRACK_COMMANDS.put(pair[0], pair[1]);
            TRACK_COMMANDS.put(pair[1], pair[1]);
        }
    }

    private final String user;
    private final String password;
    private final boolean mjpeg;
    private final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private ServerSocket server;
    private volatile boolean running;

    public RecorderStub(String user, String password, boolean mjpeg) {
        this.user = user;
        this.password = password;
        this.mjpeg = mjpeg;
        for (Channel c : new Channel[]{new Channel(1, "Front Door", true, true, true),
                new Channel(2, "Back Yard", true, false, false), new Channel(3, "Garage", false, false, true)}) {
            channels.put(c.id, c);
        }
    }

    public static void main(String[] args) throws Exception {
        RecorderStub stub = new RecorderStub(args[1], args[2], !(args.length > 3 && args[3].equals("--no-mjpeg")));
        stub.start(Integer.parseInt(args[0]));
        System.out.println("recorder stand-in on 127.0.0.1:" + stub.getPort());
        Thread.currentThread().join();
    }

    public void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        running = true;
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket socket = server.accept();
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        running = false;
        server.close();
    }

    /** Every request received, as "action?query", in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public Channel getChannel(int id) {
        return channels.get(id);
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(15000);
            InputStream in = socket.getInputStream();
            int first = in.read();
            if (first < 'A' || first > 'Z') {
                return;
            }
            String requestLine = (char) first + readLine(in);
            while (!readLine(in).isEmpty()) {
                // headers are not needed
            }
            String target = requestLine.split(" ")[1].substring(1);
            int q = target.indexOf('?');
            String action = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = new HashMap<String, String>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            requests.add(target);
            answer(socket.getOutputStream(), action, params);
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private boolean loggedIn(Map<String, String> params) {
        return user.equals(decode(params.get("user"))) && password.equals(decode(params.get("pw")));
    }

    private static String decode(String base64) {
        try {
            return base64 == null ? null : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void answer(OutputStream out, String action, Map<String, String> params) throws IOException {
        if (action.equals("features")) {
            send(out, 200, "text/plain", ((mjpeg ? "MJPEGStreaming\n" : "") + "PTZ\nIO\nTrack\n").getBytes());
            return;
        }
        if (!loggedIn(params)) {
            send(out, 403, "text/plain", "forbidden\n".getBytes());
            return;
        }
        if (action.equals("camlist")) {
            StringBuilder body = new StringBuilder("<cameras>\n");
            for (Channel c : channels.values()) {
                body.append("<input id=\"" + c.id + "\" name=\"" + c.name + "\" track=\"" + (c.track ? 1 : 0)
                        + "\" ptz=\"" + (c.ptz ? 1 : 0) + "\" io=\"" + (c.io ? 1 : 0) + "\">\n");
            }
            send(out, 200, "text/xml", body.append("</cameras>\n").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (action.equals("systeminfo")) {
            String body = "Recorder stand-in with " + channels.size() + " cameras\n<input cpu_temperature=\"45\" "
                    + "intern_temperature=\"38\" extern_temperature=\"21\" fan_in=\"1200\" fan_out=\"1150\" "
                    + "recorder_ip=\"127.0.0.1\" recorder_timeout=\"30\" recorder_connection=\"" + requests.size() + "\">\n";
            send(out, 200, "text/xml", body.getBytes());
            return;
        }
        Channel channel = channels.get(parseInt(params.get("channel")));
        if (channel == null) {
            send(out, 404, "text/plain", "unknown channel\n".getBytes());
            return;
        }
        int status;
        synchronized (channel) {
            status = command(channel, action, params);
        }
        if (status == 0) {
            if (action.equals("startStream")) {
                stream(out, channel);
            } else {
                sendFrame(out, channel, params.get("res"), action.equals("track"));
            }
        } else {
            send(out, status, "text/plain", ("status " + status + "\n").getBytes());
        }
    }

    /** Changes the channel's state; 0 means that a frame or the stream is to be sent instead. */
    private int command(Channel c, String action, Map<String, String> params) {
        String command = params.get("command");
        switch (action) {
            case "live":
            case "startStream":
                return 0;
            case "track":
                if (command == null) {
                    return 0;
                }
                return trackCommand(c, command, params);
            case "streamCommand":
                if ("setRes".equals(command)) {
                    if (params.get("res") == null || params.get("res").isEmpty()) {
                        return 400;
                    }
                    c.resolution = params.get("res");
                    return 200;
                }
                if ("setMode".equals(command)) {
                    if (!"live".equals(params.get("mode")) && !"track".equals(params.get("mode"))) {
                        return 400;
                    }
                    c.mode = params.get("mode");
                    return 200;
                }
                return trackCommand(c, command, params);
            case "ptz":
                if (!c.ptz) {
                    return 404;
                }
                if ("request".equals(command)) {
                    c.ptzHolder = params.get("id");
                    return 200;
                }
                if ("release".equals(command)) {
                    c.ptzHolder = null;
                    return 200;
                }
                if (command == null || !command.matches("move_(up|down|left|right|preset)|zoom_(in|out)")) {
                    return 400;
                }
                if (c.ptzHolder == null) {
                    return 409;
                }
                return command.equals("move_preset") && parseInt(params.get("preset")) < 1 ? 400 : 200;
            case "io":
                int relay = parseInt(params.get("iochannel"));
                if (!c.io || relay < 0) {
                    return 404;
                }
                if ("on".equals(params.get("switch"))) {
                    c.relaysOn.add(relay);
                } else if ("off".equals(params.get("switch"))) {
                    c.relaysOn.remove(relay);
                } else {
                    return 400;
                }
                return 200;
            default:
                return 404;
        }
    }

    private int trackCommand(Channel c, String name, Map<String, String> params) {
        String command = name == null ? null : TRACK_COMMANDS.get(name);
        if (command == null) {
            return 400;
        }
        if (!c.track) {
            return 404;
        }
        switch (command) {
            case "pos":
                String time = params.get("time");
                if ("begin".equals(time)) {
                    c.position = new Date(c.position.getTime() - 24 * 3600 * 1000L);
                } else if ("end".equals(time)) {
                    c.position = new Date();
                } else {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                        format.setLenient(false);
                        c.position = format.parse(time);
                    } catch (ParseException | NullPointerException e) {
                        return 400;
                    }
                }
                c.speed = 0;
                return 200;
            case "play_fw":
            case "play_bw":
                int step = Math.max(0, parseInt(params.get("step")));
                c.speed = (command.equals("play_fw") ? 1 : -1) << step;
                return 200;
            case "single_fw":
            case "single_bw":
                c.position = new Date(c.position.getTime() + (command.equals("single_fw") ? 1000 : -1000));
                c.speed = 0;
                return 200;
            default:
                c.speed = 0;
                return 200;
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String timestamp(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** One JPEG of the channel at the resolution: the camera's colour, and in track mode a bar as long as the time of day. */
    private byte[] jpeg(Channel c, String resolution, boolean track) throws IOException {
        int width = 352, height = 288;
        if ("QCIF".equals(resolution) || "T".equals(resolution)) {
            width = 176;
            height = 144;
        } else if ("4CIF".equals(resolution)) {
            width = 704;
            height = 576;
        } else if ("FullHD".equals(resolution)) {
            width = 1920;
            height = 1080;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(c.id / 5f, 0.6f, 0.8f));
        g.fillRect(0, 0, width, height);
        if (track) {
            long seconds = (c.position.getTime() / 1000) % 86400;
            g.setColor(Color.WHITE);
            g.fillRect(0, height - height / 8, (int) (width * seconds / 86400), height / 8);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    private void sendFrame(OutputStream out, Channel c, String resolution, boolean track) throws IOException {
        byte[] body = jpeg(c, resolution, track);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\nX-Timestamp: " + timestamp(track ? c.position : new Date()) + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** The multipart stream of the channel's frames, five a second, until the client closes. */
    private void stream(OutputStream out, Channel c) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        while (running) {
            byte[] body;
            String time;
            synchronized (c) {
                boolean track = c.mode.equals("track");
                body = jpeg(c, c.resolution, track);
                time = track ? "X-Timestamp: " + timestamp(c.position) + "\r\n" : "";
                if (track) {
                    c.position = new Date(c.position.getTime() + 200L * c.speed);
                }
            }
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + body.length + "\r\n" + time
                    + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
