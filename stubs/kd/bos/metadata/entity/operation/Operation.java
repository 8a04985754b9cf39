package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform's operation metadata (stubs/).
 */
public class Operation {

    private String key;

    private LocaleString name;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
