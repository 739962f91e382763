package com.garratro.billet.commonlib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the app's signing certificates as SHA-256 hashes in Base64, for the connection settings'
 * debug output.
 */
public class SignatureReader {
    private final Context context;

    public SignatureReader(Context context) {
        this.context = context;
    }

    /** One hash per signing certificate; null when the package can't be read. */
    public List<String> read() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            List<String> hashes = new ArrayList<>();
            if (info.signingInfo == null) {
                return hashes;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : info.signingInfo.getApkContentsSigners()) {
                hashes.add(Base64.encodeToString(digest.digest(signature.toByteArray()), Base64.NO_WRAP));
            }
            return hashes;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            ViewUtils.logError(e);
            return null;
        }
    }
}
