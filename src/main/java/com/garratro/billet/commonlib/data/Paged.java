/*
 * Wraps a list of items of any type in a single content field.
 */
package com.garratro.billet.commonlib.data;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class Paged<T> {

    public List<T> content;
}
