/*
 * Wraps a list of FieldDto objects in a holder; of copies the given elements into a new ArrayList,
 * so a null input gives an empty list rather than null.
 */
package com.garratro.billet.commonlib.data;

import java.util.ArrayList;
import java.util.List;

public class FieldDtoList {
    public List<FieldDto> items;

    public static FieldDtoList of(List<FieldDto> fieldDtos){
        FieldDtoList list = new FieldDtoList();
        list.items = new ArrayList<>();
        if(fieldDtos != null){
            list.items.addAll(fieldDtos);
        }
        return list;
    }
}
