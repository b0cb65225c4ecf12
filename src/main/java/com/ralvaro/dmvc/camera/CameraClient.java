/*
 * Sends HTTP GET requests to a camera server and parses its replies. Each request method builds a
 * query with CameraUrlBuilder and sends it through sendRequest, which logs the exchange and opens
 * the body only on a 200. Every response except a successful stream is then closed by
 * closeResponse. Command methods return the HTTP status, or -1 when the request threw, while
 * listCameras and getSystemInfo read line-based <input ...> markup from the body.
 * openMjpegStream's response outlives the call: it is kept in currentResponse until stopStream or
 * the next openMjpegStream closes it.
 */
package com.ralvaro.dmvc.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;

import com.ralvaro.common.helper.ContextHelper;
import com.ralvaro.dmvc.camera.FrameRenderer.FrameResult;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.mjpeg.MjpegSource;
import com.ralvaro.dmvc.mjpeg.MjpegView;
import com.ralvaro.dmvc.recorder.SystemInfo;
import com.ralvaro.dmvc.url.CameraUrlBuilder;
import com.ralvaro.dmvc.url.QueryParam;
import com.ralvaro.dmvc.url.ServerCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class CameraClient extends ContextHelper {
    /**
     * Response of the stream opened by openMjpegStream; its input stream stays open while an
     * MjpegSource reads it, and stopStream closes and clears it.
     */
    private HttpResponse currentResponse;
    private StorageHelper logger;
    /**
     * Passed to CameraUrlBuilder.buildUrl on every request.
     */
    private Context context;

    public CameraClient(Context ctx) {
        super(ctx);
        this.logger = new StorageHelper(ctx);
        this.context = ctx;
    }

    /**
     * Opens a GET connection with 10-second connect and read timeouts; getResponseCode performs
     * the exchange, and the body is opened only for a 200, so callers test stream against null to
     * know the request succeeded. An IOException is logged and rethrown, which leaves the caller's
     * preset HttpResponse untouched with code -1.
     */
    private HttpResponse sendRequest(CameraUrlBuilder urlBuilder) throws IOException {
        try {
            HttpResponse result = new HttpResponse();
            // The URL sent is built with false, while the log line below uses a separate build
            // with true.
            URL url = new URL(urlBuilder.buildUrl(false, this.context));
            result.connection = (HttpURLConnection) url.openConnection();
            result.connection.setRequestMethod("GET");
            result.connection.setConnectTimeout(10000);
            result.connection.setReadTimeout(10000);
            this.logger.appendLog("SEND TO " + urlBuilder.buildUrl(true, this.context), true);
            result.responseCode = result.connection.getResponseCode();
            if (result.responseCode == 200) {
                result.stream = result.connection.getInputStream();
            }
            else {
                result.stream = null;
            }
            this.logger.appendLog("RECEIVED ", false);
            this.logger.appendLog(this.logger.formatXml("" + result.responseCode), true);
            return result;
        }
        catch (IOException e) {
            this.logger.appendLog("EXCEPTION ", false);
            this.logger.appendLog(e.toString(), true);
            throw e;
        }
    }

    /**
     * Closes the body and then disconnects on a new thread, so the caller returns without waiting;
     * it does nothing when stream is null, as after a thrown or non-200 request.
     */
    private void closeResponse(final HttpResponse response) {
        if (response.stream != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        response.stream.close();
                        if (response.connection != null) {
                            response.connection.disconnect();
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * The whole line must match: it starts with <input, has at least one more character and ends
     * with >, so leading whitespace or text after the final > makes it fail. Example: <input
     * id="3"> matches.
     */
    private boolean isInputLine(String line) {
        return Pattern.compile("<input.{1,}>$").matcher(line).matches();
    }

    /**
     * Builds a Camera from one <input ...> line by splitting on spaces and taking quoted attribute
     * values: track, ptz and io set the flags of the same names. A non-numeric id, track, ptz
     * or io value throws NumberFormatException.
     */
    private Camera parseCamera(String line) {
        String[] parts = line.split(" ");
        List<String> fields = new ArrayList<String>();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Counts double quotes by comparing the token's length with its length after the
            // quotes are removed.
            int quoteCount = part.length() - part.replace("\"", "").length();
            // a quoted value containing spaces was split apart; join the pieces up to its closing quote
            if (quoteCount < 2) {
                for (int j = i + 1; j < parts.length; j++) {
                    part = part + " ";
                    part = part.concat(parts[j]);
                    quoteCount = part.length() - part.replace("\"", "").length();
                    if (quoteCount == 2) {
                        // Moves the outer loop past the tokens just absorbed.
                        i = j;
                        break;
                    }
                }
            }
            // Example: <input id="3" name="Front door" track="1"> splits into <input, id="3",
            // name="Front, door" and track="1">; <input has no quote and absorbs id="3", and
            // name="Front absorbs door", giving the fields <input id="3", name="Front door" and
            // track="1">.
            fields.add(part);
        }
        Camera camera = new Camera();
        // Keys are found as substrings anywhere in a field, so one field can trigger more than one
        // setter.
        for (String field : fields) {
            if (field.indexOf("id=") != -1) {
                camera.setId(Integer.parseInt(extractQuoted(field)));
            }
            if (field.indexOf("name=") != -1) {
                camera.setName(extractQuoted(field));
            }
            if (field.indexOf("track=") != -1) {
                camera.setTrack(Integer.parseInt(extractQuoted(field)));
            }
            if (field.indexOf("ptz=") != -1) {
                camera.setPtz(Integer.parseInt(extractQuoted(field)));
            }
            if (field.indexOf("io=") != -1) {
                camera.setIo(Integer.parseInt(extractQuoted(field)));
            }
        }
        return camera;
    }

    /**
     * Returns the text between the first and last double quote, so a trailing > after the closing
     * quote is dropped; a value with fewer than two quotes throws StringIndexOutOfBoundsException.
     */
    private String extractQuoted(String value) {
        int start = value.indexOf('"');
        return value.substring(start + 1, value.lastIndexOf('"'));
    }

    /**
     * Same whole-line pattern as isInputLine, applied to system info lines.
     */
    private boolean isInputField(String line) {
        return Pattern.compile("<input.{1,}>$").matcher(line).matches();
    }

    /**
     * Drops the first and last character, splits on spaces and turns each key="value" token into
     * an entry, skipping two characters after = for the opening quote and dropping the final one.
     * Example: <input name="cpu" value="12"> gives name to cpu and value to 12; a repeated key
     * keeps its last value.
     */
    private Map<String, String> parseKeyValues(String line) {
        Map<String, String> result = new HashMap<String, String>();
        String trimmed = line.substring(1, line.length() - 1);
        String[] parts = trimmed.split(" ");
        for (String part : parts) {
            if (part.indexOf("=") != -1 && (part.indexOf("type") == -1 || part.indexOf("input") == -1)) {
                String key = part.substring(0, part.indexOf("="));
                String value = part.substring(part.indexOf("=") + 2, part.length() - 1);
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * With useStreamCommand the command goes out unchanged under the streamCommand action;
     * otherwise the track action gets the server's spelling. Example: playFW with stepCount 5 on
     * track sends command=play_fw and step=5. Returns the HTTP status, or -1 when sendRequest
     * threw.
     */
    public int sendCommand(ServerConfig server, Camera camera, String command, int stepCount, String date, boolean useStreamCommand) {
        CameraUrlBuilder url;
        if (useStreamCommand) {
            url = buildRequest(server, camera, "streamCommand");
            url.addParam(new QueryParam("command", command));
        }
        else {
            url = buildRequest(server, camera, "track");
            if (command.equals("setPos")) {
                url.addParam(new QueryParam("command", "pos"));
            }
            else if (command.equals("playFW")) {
                url.addParam(new QueryParam("command", "play_fw"));
            }
            else if (command.equals("playBW")) {
                url.addParam(new QueryParam("command", "play_bw"));
            }
            else if (command.equals("singleFW")) {
                url.addParam(new QueryParam("command", "single_fw"));
            }
            else if (command.equals("singleBW")) {
                url.addParam(new QueryParam("command", "single_bw"));
            }
            else if (command.equals("pause")) {
                url.addParam(new QueryParam("command", "pause"));
            }
        }
        // step and time are added whichever action was chosen.
        if (command.equals("playBW") || command.equals("playFW")) {
            url.addParam(new QueryParam("step", "" + stepCount));
        }
        if (command.equals("setPos")) {
            url.addParam(new QueryParam("time", date));
        }
        // Preset so that a thrown request still leaves a response with code -1 and a null stream,
        // which closeResponse ignores.
        HttpResponse response = new HttpResponse();
        try {
            response = sendRequest(url);
        }
        catch (IOException e) {}
        finally {
            closeResponse(response);
        }
        return response.responseCode;
    }

    /**
     * Network type -1 makes fetchFrame request resolution T at quality 10. Returns null when no
     * frame could be decoded.
     */
    public Bitmap fetchLiveFrame(ServerConfig server, Camera camera) {
        FrameResult result = fetchFrame(server, camera, -1, "live");
        return result.bitmap;
    }

    /**
     * Adds the parameters shared by camera-specific requests: server address, camera id as
     * channel, encoded credentials, device id and app version; callers append action-specific
     * parameters after these.
     */
    public CameraUrlBuilder buildRequest(ServerConfig server, Camera camera, String action) {
        CameraUrlBuilder builder = new CameraUrlBuilder(action, server);
        builder.addParam(new QueryParam("ip", server.getAddress()));
        builder.addParam(new QueryParam("channel", "" + camera.getId()));
        builder.addParam(new QueryParam("user", server.getEncodedUsername()));
        builder.addParam(new QueryParam("pw", server.getEncodedPassword()));
        builder.addParam(new QueryParam("id", ServerCredentials.deviceId));
        builder.addParam(new QueryParam("appVersion", ServerCredentials.appVersion));
        return builder;
    }

    /**
     * A mobile network selects the mobile resolution and any other type the wifi one. Quality and
     * fps come from the wifi settings only for wifi, and from the umts settings otherwise, so
     * another type pairs the wifi resolution with the umts settings.
     */
    public CameraUrlBuilder buildStreamRequest(ServerConfig server, Camera camera, String mode, int networkType) {
        CameraUrlBuilder builder = new CameraUrlBuilder("startStream", server);
        builder.addParam(new QueryParam("ip", server.getAddress()));
        // openMjpegStream looks for channel=N followed by &, so channel must not become the last
        // parameter.
        builder.addParam(new QueryParam("channel", "" + camera.getId()));
        builder.addParam(new QueryParam("type", "mjpeg"));
        builder.addParam(new QueryParam("mode", mode));
        builder.addParam(new QueryParam("user", server.getEncodedUsername()));
        builder.addParam(new QueryParam("pw", server.getEncodedPassword()));
        builder.addParam(new QueryParam("id", ServerCredentials.deviceId));
        builder.addParam(new QueryParam("appVersion", ServerCredentials.appVersion));
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            builder.addParam(new QueryParam("res", camera.getMobileResolution()));
        }
        else {
            builder.addParam(new QueryParam("res", camera.getWifiResolution()));
        }
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            builder.addParam(new QueryParam("quality", "" + server.getWifiQuality()));
            builder.addParam(new QueryParam("fps", "" + server.getWifiFps()));
        }
        else {
            builder.addParam(new QueryParam("quality", "" + server.getUmtsQuality()));
            builder.addParam(new QueryParam("fps", "" + server.getUmtsFps()));
        }
        return builder;
    }

    /**
     * A negative network type requests resolution T at quality 10, 0 uses the mobile resolution
     * with the umts quality, and a positive type uses the wifi resolution with the wifi quality.
     * Any mode other than live uses the track action. status is set only on a 200 and stays 0
     * otherwise; bitmap stays null and contentLength stays 0 on failure.
     */
    public FrameResult fetchFrame(ServerConfig server, Camera camera, int networkType, String mode) {
        String resolution;
        int streamQuality;
        if (networkType < 0) {
            resolution = "T";
            streamQuality = 10;
        }
        else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            resolution = camera.getMobileResolution();
            streamQuality = server.getUmtsQuality();
        }
        else {
            resolution = camera.getWifiResolution();
            streamQuality = server.getWifiQuality();
        }
        String action = "track";
        if (mode.equals("live")) {
            action = "live";
        }
        CameraUrlBuilder url = buildRequest(server, camera, action);
        url.addParam(new QueryParam("res", resolution));
        url.addParam(new QueryParam("quality", "" + streamQuality));
        HttpResponse response = new HttpResponse();
        FrameResult result = new FrameResult();
        try {
            response = sendRequest(url);
            // stream is non-null only after a 200, so this block is the success path.
            if (response.stream != null) {
                result.status = response.responseCode;
                // decodeStream returns null for a body that is not a decodable image, leaving
                // bitmap null while status is already 200.
                Bitmap bitmap = BitmapFactory.decodeStream(response.stream);
                result.bitmap = bitmap;
                // getContentLength reports -1 when the server sends no length.
                result.contentLength = response.connection.getContentLength();
                // Only the exact mode track reads the timestamp, though every non-live mode
                // requests the track action.
                if (mode.equals("track")) {
                    // recorded frames carry their time in the header at index 4
                    String dateHeader = response.connection.getHeaderField(4);
                    if (dateHeader != null) {
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            // An unparsable header leaves timestamp null.
                            result.timestamp = format.parse(dateHeader);
                        }
                        catch (ParseException e) {}
                    }
                }
            }
        }
        catch (IOException e) {}
        finally {
            closeResponse(response);
        }
        return result;
    }

    /**
     * Returns null on a 403, an empty list for other non-200 codes or a failed sendRequest, and
     * otherwise one Camera per line passing isInputLine. A NumberFormatException from parseCamera
     * is not caught here; it leaves the method after the finally blocks close the reader and
     * response.
     */
    public List<Camera> listCameras(ServerConfig server) {
        CameraUrlBuilder builder = new CameraUrlBuilder("camlist", server);
        builder.addParam(new QueryParam("ip", server.getAddress()));
        builder.addParam(new QueryParam("user", server.getEncodedUsername()));
        builder.addParam(new QueryParam("pw", server.getEncodedPassword()));
        builder.addParam(new QueryParam("id", ServerCredentials.deviceId));
        builder.addParam(new QueryParam("appVersion", ServerCredentials.appVersion));
        List<Camera> cameras = new ArrayList<Camera>();
        BufferedReader reader = null;
        HttpResponse response = new HttpResponse();
        try {
            response = sendRequest(builder);
            if (response.responseCode == 403) {
                cameras = null;
            }
            if (response.responseCode == 200) {
                reader = new BufferedReader(new InputStreamReader(response.stream));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (isInputLine(line)) {
                        cameras.add(parseCamera(line));
                    }
                }
            }
        }
        catch (IOException e) {}
        finally {
            // closeResponse sits in the inner finally so it still runs when closing the reader
            // throws.
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                closeResponse(response);
            }
        }
        return cameras;
    }

    /**
     * Does nothing when no stream is open, so a second call has no effect.
     */
    public void stopStream() {
        if (this.currentResponse != null) {
            closeResponse(this.currentResponse);
            this.currentResponse = null;
        }
    }

    /**
     * Sends the io action with iochannel, type relais and the given switch state; returns the HTTP
     * status or -1 when the request threw.
     */
    public int switchRelay(ServerConfig server, Camera camera, int relayIndex, String state) {
        CameraUrlBuilder builder = buildRequest(server, camera, "io");
        builder.addParam(new QueryParam("iochannel", "" + relayIndex));
        builder.addParam(new QueryParam("type", "relais"));
        builder.addParam(new QueryParam("switch", state));
        HttpResponse response = new HttpResponse();
        try {
            response = sendRequest(builder);
        }
        catch (IOException e) {}
        finally {
            closeResponse(response);
        }
        return response.responseCode;
    }

    /**
     * Sends setRes through the streamCommand action; returns the HTTP status or -1.
     */
    public int setResolution(ServerConfig server, Camera camera, String resolution) {
        CameraUrlBuilder builder = buildRequest(server, camera, "streamCommand");
        builder.addParam(new QueryParam("command", "setRes"));
        builder.addParam(new QueryParam("res", resolution));
        HttpResponse response = new HttpResponse();
        try {
            response = sendRequest(builder);
        }
        catch (IOException e) {}
        finally {
            closeResponse(response);
        }
        return response.responseCode;
    }

    /**
     * Returns null for any status other than 200 or when reading throws; otherwise every line
     * matching isInputField goes to setValues and each other line to setName, in the order read.
     */
    public SystemInfo getSystemInfo(ServerConfig server) {
        CameraUrlBuilder builder = new CameraUrlBuilder("systeminfo", server);
        builder.addParam(new QueryParam("ip", server.getAddress()));
        builder.addParam(new QueryParam("user", server.getEncodedUsername()));
        builder.addParam(new QueryParam("pw", server.getEncodedPassword()));
        builder.addParam(new QueryParam("id", ServerCredentials.deviceId));
        SystemInfo info = new SystemInfo();
        HttpResponse response = new HttpResponse();
        try {
            response = sendRequest(builder);
            if (response.responseCode != 200) {
                closeResponse(response);
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.stream));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (isInputField(line)) {
                    info.setValues(parseKeyValues(line));
                }
                else {
                    info.setName(line);
                }
            }
        }
        catch (IOException e) {
            return null;
        }
        finally {
            closeResponse(response);
        }
        return info;
    }

    /**
     * Closes any previous stream before sending. On success the returned MjpegSource reads
     * currentResponse.stream, which stays open until stopStream or the next call closes it; a
     * non-200 status, a channel mismatch or a thrown request returns null.
     */
    public MjpegSource openMjpegStream(ServerConfig server, Camera camera, String mode, int networkType) {
        CameraUrlBuilder builder = buildStreamRequest(server, camera, mode, networkType);
        stopStream();
        // Set before the request so that, if sendRequest throws, currentResponse holds an empty
        // response that a later stopStream closes without effect.
        this.currentResponse = new HttpResponse();
        MjpegSource source = null;
        try {
            this.currentResponse = sendRequest(builder);
            // only accept the stream if it belongs to the channel the view currently expects
            String channelParam = "channel=" + MjpegView.nextCameraId + "&";
            // nextCameraId is read after the response arrives, and the query is compared against
            // it. For camera 3, the query must contain channel=3& (the type follows), so that
            // channel=31 does not pass, or the response is closed.
            if (this.currentResponse.responseCode == 200 && this.currentResponse.connection.getURL().getQuery().contains(channelParam)) {
                source = new MjpegSource(this.currentResponse.stream, MjpegView.nextCameraId);
            }
            else {
                stopStream();
            }
        }
        catch (IOException e) {}
        return source;
    }

    /**
     * Sends setMode through the streamCommand action; returns the HTTP status or -1.
     */
    public int setMode(ServerConfig server, Camera camera, String mode) {
        CameraUrlBuilder builder = buildRequest(server, camera, "streamCommand");
        builder.addParam(new QueryParam("command", "setMode"));
        builder.addParam(new QueryParam("mode", mode));
        HttpResponse response = new HttpResponse();
        try {
            response = sendRequest(builder);
        }
        catch (IOException e) {}
        finally {
            closeResponse(response);
        }
        return response.responseCode;
    }

    /**
     * Sends the ptz action with the command and preset number; returns the HTTP status or -1.
     */
    public int sendPtzPreset(ServerConfig server, Camera camera, String command, int presetId) {
        CameraUrlBuilder builder = buildRequest(server, camera, "ptz");
        builder.addParam(new QueryParam("command", command));
        builder.addParam(new QueryParam("preset", "" + presetId));
        HttpResponse response = new HttpResponse();
        try {
            response = sendRequest(builder);
        }
        catch (IOException e) {}
        finally {
            closeResponse(response);
        }
        return response.responseCode;
    }

    /**
     * Sends the features action with no extra parameters and returns true only when the body
     * contains MJPEGStreaming. A non-200 status returns false at once, and finally still runs
     * closeResponse. Lines are joined without separators, so the marker is found even if it spans
     * two lines; after a read error the text read so far is searched.
     */
    public boolean supportsMjpeg(ServerConfig server) {
        boolean result = false;
        CameraUrlBuilder builder = new CameraUrlBuilder("features", server);
        HttpResponse response = new HttpResponse();
        String body = "";
        try {
            response = sendRequest(builder);
            if (response.responseCode != 200) {
                return false;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.stream));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                body += line;
            }
        }
        catch (IOException e) {}
        finally {
            closeResponse(response);
        }
        if (body.indexOf("MJPEGStreaming") != -1) {
            result = true;
        }
        return result;
    }

    /**
     * Sends the ptz action with a command and no preset; returns the HTTP status or -1.
     */
    public int sendPtzCommand(ServerConfig server, Camera camera, String command) {
        CameraUrlBuilder builder = buildRequest(server, camera, "ptz");
        builder.addParam(new QueryParam("command", command));
        HttpResponse response = new HttpResponse();
        try {
            response = sendRequest(builder);
        }
        catch (IOException e) {}
        finally {
            closeResponse(response);
        }
        return response.responseCode;
    }

    /**
     * One exchange: responseCode -1 means no status was received, and stream stays null unless the
     * status was 200.
     */
    private static class HttpResponse {
        public HttpURLConnection connection = null;
        public int responseCode = -1;
        public InputStream stream = null;
    }
}
