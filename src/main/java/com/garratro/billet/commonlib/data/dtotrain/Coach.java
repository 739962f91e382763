/*
 * Plain data holder for three string fields: an id, a name and a type.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

@Keep
public class Coach {
    public String id;
    public String name;
    public String type;

}
