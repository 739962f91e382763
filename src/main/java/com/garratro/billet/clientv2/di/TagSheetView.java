/*
 * Sheet contract that shows an NfcTag, sets enabled, blocked and checked flags, reports visibility
 * and is shown through a FragmentManager with a tag.
 */
package com.garratro.billet.clientv2.di;

import androidx.fragment.app.FragmentManager;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface TagSheetView {
    void showTag(NfcTag nfcTag);

    void setEnabled(boolean locked);

    void setBlocked(boolean block);

    void setChecked(boolean checked);
    boolean isVisible();
    void show(FragmentManager fragmentManager, String tag);

}
