/*
 * Hands out light and dark color pairs from a fixed palette in order, wrapping back to the first
 * pair after the last. Each instance keeps its own position, so a new instance from create starts
 * again at the first pair.
 */
package com.garratro.billet.clientv2.routing;

import android.graphics.Color;

class RouteColors {

    static class ColorPair {
        final int lightColor;
        final int darkColor;

        public ColorPair(int lightColor, int darkColor) {
            this.lightColor = lightColor;
            this.darkColor = darkColor;
        }
    }

    /**
     * Parsed each time an instance is created; Color.parseColor throws IllegalArgumentException on
     * a malformed string.
     */
    private final ColorPair[] palettes = {
            new ColorPair(hexToColor("93A2C9"), hexToColor("40679C")),
            new ColorPair(hexToColor("FACF7D"), hexToColor("F3AE48")),
            new ColorPair(hexToColor("EEA780"), hexToColor("DF6A4C")),
            new ColorPair(hexToColor("E6867C"), hexToColor("D94452")),
            new ColorPair(hexToColor("E78DAF"), hexToColor("DA477D")),
            new ColorPair(hexToColor("AB86AF"), hexToColor("785281")),
            new ColorPair(hexToColor("93A2C9"), hexToColor("40679C")),
            new ColorPair(hexToColor("86BAE1"), hexToColor("0090CA")),
            new ColorPair(hexToColor("66B8BD"), hexToColor("009598")),
            new ColorPair(hexToColor("7ABA8D"), hexToColor("30985F")),
            new ColorPair(hexToColor("C0CF85"), hexToColor("82A452")),
    };
    private int index = 0;

    private RouteColors() {
    }

    private int hexToColor(String hex) {
        return Color.parseColor("#" + hex);
    }

    static RouteColors create() {
        return new RouteColors();
    }

    ColorPair next() {
        ColorPair color;
        // Resets before reading, so with 11 pairs the twelfth call returns the first pair again.
        if (index == palettes.length) {
            index = 0;
            color = palettes[index++];
        } else {
            color = palettes[index++];
        }
        return color;
    }
}
