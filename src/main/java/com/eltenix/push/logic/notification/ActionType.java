package com.eltenix.push.logic.notification;

/**
 * What a push or a button does when tapped. The order is fixed: ToJSON writes the ordinals.
 */
public enum ActionType {
    URL("_url"),
    SHARE("_share"),
    DEEPLINK("_deeplink");

    /**
     * The push data key that carries this action's string.
     */
    private final String key;

    ActionType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
