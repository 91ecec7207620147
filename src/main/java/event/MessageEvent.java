package event;

/**
 * A message on the app's bus. The code is an R.string id naming what happened; the data is
 * whatever goes with it (a String, a Map, a List, a JsonElement, a model or null), so receivers
 * check its type before casting.
 */
public class MessageEvent {

    private final int code;
    private final Object data;

    public MessageEvent(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    /** The code under each of the names screens read it by. */
    public int getCode() {
        return code;
    }

    public int getType() {
        return code;
    }

    public int getMessageId() {
        return code;
    }

    public int getMsgId() {
        return code;
    }

    public int getId() {
        return code;
    }

    public Object getData() {
        return data;
    }

    public Object getPayload() {
        return data;
    }
}
