/*
 * Replacement of the app's backend: a stand-in, not the real server. One message that the
 * stand-in "sent" to a phone, kept in its outbox: an SMS (through the phone network) or a GCM
 * push with its string extras.
 */
package gigato.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OutboxMessage {
    public static final String KIND_SMS = "sms";
    public static final String KIND_PUSH = "push";

    /** "sms" or "push". */
    public final String kind;
    /** The phone number for an SMS, the GCM token for a push. */
    public final String to;
    /** The SMS body; null for a push. */
    public final String text;
    /** The push extras ("type", "id", "params"); null for an SMS. */
    public final Map<String, String> data;

    private OutboxMessage(String kind, String to, String text, Map<String, String> data) {
        this.kind = kind;
        this.to = to;
        this.text = text;
        this.data = data;
    }

    static OutboxMessage sms(String phoneNumber, String text) {
        return new OutboxMessage(KIND_SMS, phoneNumber, text, null);
    }

    static OutboxMessage push(String gcmToken, int type, String id, String params) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", Integer.toString(type));
        data.put("id", id);
        data.put("params", params);
        return new OutboxMessage(KIND_PUSH, gcmToken, null, Collections.unmodifiableMap(data));
    }

    @Override
    public String toString() {
        return KIND_SMS.equals(kind) ? "sms to " + to + ": " + text : "push to " + to + ": " + data;
    }
}
