package com.evlenex.internal.ent2.cloud.management.util;

/**
 * Orientations the page can ask for through setSupportedOrientations, by their numeric value.
 */
public enum OrientationType {
    ANY(0, "any"),
    PORTRAIT(1, "portrait"),
    LANDSCAPE(2, "landscape");

    private int value;
    private String name;

    OrientationType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Returns null for a value that no orientation maps to.
     */
    public static OrientationType getOrientationType(int value) {
        for (OrientationType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }
}
