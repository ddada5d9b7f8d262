/*
 * Stand-in for the taxi company's server (see StubServer): the server's clock.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CoreEndpoints {

    /** Added to the server's own clock, so that tests can put the server ahead or behind. */
    public long clockShiftMillis;

    public CoreEndpoints(StubServer server) {
        server.addArea(this);
        server.route("/api/server_time", request -> {
            JsonObject data = new JsonObject();
            data.addProperty("server_time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                    .format(new Date(System.currentTimeMillis() + clockShiftMillis)));
            return StubServer.ok(data);
        });
    }
}
