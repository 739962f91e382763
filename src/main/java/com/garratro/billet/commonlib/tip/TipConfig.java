package com.garratro.billet.commonlib.tip;

import android.view.View;

/**
 * Plain settings record read by TipQueue.showNext. A config with a null target or a textRes of 0
 * is skipped there, and so is one whose key is already stored as true.
 */
public class TipConfig {
    View target;
    int textRes;
    String key;
    boolean circular = false;
    /**
     * Offset around the anchor in dp. Tip.anchorTo converts it to pixels.
     */
    int offset = 8;
    boolean alternateLayout = false;

    public static TipConfig.Builder builder() {
        return new TipConfig.Builder();
    }

    public static class Builder {
        private final TipConfig config = new TipConfig();

        private Builder() {}

        /**
         * Returns the builder's own instance, not a copy, so later setter calls still change the
         * config that was built.
         */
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

    }
}
