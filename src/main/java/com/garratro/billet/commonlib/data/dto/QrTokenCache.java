/*
 * Caches one QR token per tag in ObjectBox until shortly before the expiry written inside the
 * token. cacheToken parses that expiry, stores it ten minutes early and replaces any earlier entry
 * for the tag. getValidToken first deletes every expired entry, for all tags, and then returns the
 * tag's token or null. Both go through App.getBoxStore(), so the store must be open before either
 * is called.
 */
package com.garratro.billet.commonlib.data.dto;

import com.garratro.billet.commonlib.App;

import io.objectbox.annotation.Entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Entity
public class QrTokenCache {
    private static final long EXPIRY_THRESHOLD_MINUTES = 10;
    long id;
    long tagId;
    String token;
    Date expire;

    public QrTokenCache(long id, long tagId, String token, Date expire) {
        this.id = id;
        this.tagId = tagId;
        this.token = token;
        this.expire = expire;
    }

    public static String getValidToken(long tagId) {
        // Entries whose stored expiry is before now are removed first, so whatever the next query
        // finds is still valid.
        App.getBoxStore().boxFor(QrTokenCache.class).query().less(QrTokenCacheEntityInfo.expireProperty, new Date()).build().remove();

        List<QrTokenCache> tokenList = App.getBoxStore().boxFor(QrTokenCache.class).query().equal(QrTokenCacheEntityInfo.tagIdProperty, tagId).build().find();
        if (tokenList.size() > 0) {
            // If several entries exist for the tag, the first one the query returns wins.
            return tokenList.get(0).token;
        } else {
            return null;
        }
    }

    public static void cacheToken(long tagId, String token) {
        // the second ';'-separated part of the token is its expiry date
        String[] parts = token.split(";");
        // At least three ';' parts are required, even though only parts[1] is read.
        if (parts.length < 3) {
            throw new IllegalArgumentException("Invalid token, cannot split to parts");
        }

        Date __expire;
        try {
            // Z expects a numeric offset such as +0100, and a ParseException is turned into
            // IllegalArgumentException.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            __expire = format.parse(parts[1]);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid token, expire date not parsable");
        }
        if (__expire == null) {
            throw new IllegalArgumentException("Invalid token, expire date parsed to null");
        }
        // treat the token as expired a few minutes early and cache it only while still valid
        __expire = new Date(__expire.getTime() - (EXPIRY_THRESHOLD_MINUTES * 60 * 1000));
        if (__expire.getTime() > (new Date()).getTime()) {
            // The old entry for the tag is removed only when the new token is stored; if the new
            // token is too close to expiry, any older entry stays.
            App.getBoxStore().boxFor(QrTokenCache.class).query().equal(QrTokenCacheEntityInfo.tagIdProperty, tagId).build().remove();
            App.getBoxStore().boxFor(QrTokenCache.class).put(new QrTokenCache(0, tagId, token, __expire));
        }
    }
}
