/*
 * Holds the settings for one queued tip, which TipQueue in this package reads directly: the target
 * view, the text resource, a key recording that the tip was shown, the shape, the offset, the
 * layout choice, dimming and tap-to-dismiss. Builder writes into a single TipConfig that it
 * creates up front and returns that same instance from build, so calls made after build still
 * change it. The unprefixed Builder methods only forward to the set... methods.
 */
package com.garratro.billet.commonlib.tip;

import android.view.View;

public class TipConfig {
    View target;
    /**
     * TipQueue skips a tip whose text resource is still 0.
     */
    int textRes;
    /**
     * When not empty, TipQueue stores this key as shown and skips later tips whose key is already
     * stored.
     */
    String key;
    /**
     * In TipQueue, true selects CircleTarget with a scale hide transition; false selects
     * RectTarget with a fade.
     */
    boolean circular = false;
    /**
     * Passed to Tip.anchorTo, which treats it as dp around the target.
     */
    int offset = 8;
    boolean alternateLayout = false;
    /** Whether the screen around the target is darkened. */
    boolean dimmed = true;
    /** Whether a tap anywhere dismisses the tip; otherwise only its own button does. */
    boolean dismissible = true;

    public static TipConfig.Builder builder() {
        return new TipConfig.Builder();
    }

    public static class Builder {
        private final TipConfig config = new TipConfig();

        private Builder() {}

        public TipConfig build() {
            return config;
        }

        public TipConfig.Builder setAlternateLayout(boolean value) {
            config.alternateLayout = value;
            return this;
        }

        public TipConfig.Builder setCircular(boolean value) {
            config.circular = value;
            return this;
        }

        public TipConfig.Builder setKey(String key) {
            config.key = key;
            return this;
        }

        public TipConfig.Builder setTarget(View target) {
            config.target = target;
            return this;
        }

        public TipConfig.Builder setOffset(int value) {
            config.offset = value;
            return this;
        }

        public TipConfig.Builder setTextRes(int res) {
            config.textRes = res;
            return this;
        }

        // The same settings under the names other screens use.

        public TipConfig.Builder target(View target) {
            return setTarget(target);
        }

        public TipConfig.Builder circle(boolean value) {
            return setCircular(value);
        }

        public TipConfig.Builder offset(int value) {
            return setOffset(value);
        }

        public TipConfig.Builder padding(int value) {
            return setOffset(value);
        }

        public TipConfig.Builder text(int res) {
            return setTextRes(res);
        }

        public TipConfig.Builder setText(int res) {
            return setTextRes(res);
        }

        public TipConfig.Builder key(String key) {
            return setKey(key);
        }

        /** The last tip of a series shows in the alternate layout. */
        public TipConfig.Builder last(boolean value) {
            return setAlternateLayout(value);
        }

        public TipConfig.Builder setDimmed(boolean value) {
            config.dimmed = value;
            return this;
        }

        public TipConfig.Builder setDismissible(boolean value) {
            config.dismissible = value;
            return this;
        }

        public TipConfig.Builder dismissOnTouch(boolean value) {
            return setDismissible(value);
        }
    }
}
