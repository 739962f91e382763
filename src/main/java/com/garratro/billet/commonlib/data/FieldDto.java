/*
 * Represents a node in a tree of form fields, where each field can hold child lists in
 * entityObjectFields and fieldsForTemplateId. The static helpers walk that tree depth first,
 * visiting a field, then its entityObjectFields, then its fieldsForTemplateId, to find the first
 * country by short name, the first city by English name, or every field with a given key.
 */
package com.garratro.billet.commonlib.data;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class FieldDto {

    @Keep
    public static class LocalizationMap {
        public String en;
        public String ru;
    }

    public String shortName;
    public String key;
    public String name;

    public String id;
    public long entityId;
    public LocalizationMap localizationMap;
    public List<FieldDto> entityObjectFields;
    public List<FieldDto> fieldsForTemplateId;

    public boolean isCity() {
        return "city".equals(key);
    }

    public boolean isCountry() {
        return "country".equals(key);
    }

    /**
     * Returns the first match in depth-first order, or null if none; a null fields list throws at
     * once, and a null shortName throws once a country field is reached.
     */
    public static FieldDto getCountry(String shortName, List<FieldDto> fields) {
        for (FieldDto field : fields) {
            if (field.isCountry() && shortName.equals(field.shortName)) {
                return field;
            } else {
                if (field.entityObjectFields != null) {
                    FieldDto country = getCountry(shortName, field.entityObjectFields);
                    if (country != null) {
                        return country;
                    }
                }

                if (field.fieldsForTemplateId != null) {
                    FieldDto country = getCountry(shortName, field.fieldsForTemplateId);
                    if (country != null) {
                        return country;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Collects matches keyed by id; when two fields share an id, the one visited later replaces
     * the earlier, since put and putAll overwrite existing keys.
     */
    public static Map<String, FieldDto> getFieldsByKey(String key, List<FieldDto> fields) {
        Map<String, FieldDto> result = new HashMap<>();

        for (FieldDto field : fields) {
            if (key.equals(field.key)) {
                result.put(field.id, field);
            }

            if (field.entityObjectFields != null) {
                result.putAll(getFieldsByKey(key, field.entityObjectFields));
            }

            if (field.fieldsForTemplateId != null) {
                result.putAll(getFieldsByKey(key, field.fieldsForTemplateId));
            }
        }

        return result;
    }

    public static FieldDto getCity(String nameEn, List<FieldDto> fields) {
        for (FieldDto field : fields) {
            // Compares against the English localized name; a field without a localizationMap has a
            // null name and never matches.
            if (field.isCity() && nameEn.equals(field.getNameEn())) {
                return field;
            } else {
                if (field.entityObjectFields != null) {
                    FieldDto city = getCity(nameEn, field.entityObjectFields);
                    if (city != null) {
                        return city;
                    }
                }

                if (field.fieldsForTemplateId != null) {
                    FieldDto city = getCity(nameEn, field.fieldsForTemplateId);
                    if (city != null) {
                        return city;
                    }
                }
            }
        }

        return null;
    }

    public String getNameEn() {
        return localizationMap == null ? null : localizationMap.en;
    }
}
