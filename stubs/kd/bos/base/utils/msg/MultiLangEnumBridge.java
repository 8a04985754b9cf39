package kd.bos.base.utils.msg;

/**
 * Stand-in for the host platform's multilingual enum text (stubs/): gives back the given text.
 */
public class MultiLangEnumBridge {

    private final String text;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }
}
