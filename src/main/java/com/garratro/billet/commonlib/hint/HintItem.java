package com.garratro.billet.commonlib.hint;

import com.garratro.billet.commonlib.tip.TipConfig;

/**
 * The tip settings under the name some screens use: a TipConfig, built with TipConfig's builder.
 */
public class HintItem extends TipConfig {
}
