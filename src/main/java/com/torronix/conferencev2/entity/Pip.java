/*
 * Lombok @Data picture-in-picture settings: on/off flag, border width and colour, and geometry per
 * orientation.
 */
package com.torronix.conferencev2.entity;

import lombok.Data;

@Data
public class Pip {
    private boolean enabled;
    /**
     * The deprecated single geometry fields sit beside the portrait and landscape objects.
     */
    @Deprecated
    private float width;
    @Deprecated
    private float height;
    @Deprecated
    private float top;
    @Deprecated
    private float left;
    @Deprecated
    private float right;
    private int borderWidth;
    private BorderColor borderColor;
    private PipOrientation portrait;
    private PipOrientation landscape;
}
