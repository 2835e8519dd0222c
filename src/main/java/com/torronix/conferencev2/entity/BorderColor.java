/*
 * Lombok @Data holder for a colour as hex and RGB strings.
 */
package com.torronix.conferencev2.entity;

import lombok.Data;

@Data
public class BorderColor {
    private String hex;
    private String rgb;
}
