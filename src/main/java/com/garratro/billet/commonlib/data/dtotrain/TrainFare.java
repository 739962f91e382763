/*
 * Plain data holder for a fare's id, name, short name and description.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

@Keep
public class TrainFare {
    public String id;
    public String name;
    public String shortName;
    public String description;
}
