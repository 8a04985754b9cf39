package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's multilingual text (stubs/): texts by language key; the
 * current language is zh_CN, and a text without it reads as its first item.
 */
public class LocaleString {

    private final Map<String, String> items = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        items.put("zh_CN", value);
    }

    public void setItem(String langKey, String value) {
        items.put(langKey, value);
    }

    public String getLocaleValue() {
        if (items.containsKey("zh_CN")) {
            return items.get("zh_CN");
        }
        return items.isEmpty() ? null : items.values().iterator().next();
    }
}
