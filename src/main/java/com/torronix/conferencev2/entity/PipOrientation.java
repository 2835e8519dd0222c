/*
 * Lombok @Data picture-in-picture geometry for one orientation, plus device width and height.
 */
package com.torronix.conferencev2.entity;

import lombok.Data;

@Data
public class PipOrientation {
    private float width;
    private float height;
    private float top;
    private float left;
    private float aspectRatio;
    private float deviceWidth;
    private float deviceHeght;
}
