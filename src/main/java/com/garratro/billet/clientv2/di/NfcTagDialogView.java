/*
 * Dialog contract that displays an NfcTag, reports visibility and is shown through a
 * FragmentManager with a tag string.
 */
package com.garratro.billet.clientv2.di;

import androidx.fragment.app.FragmentManager;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface NfcTagDialogView {
    void showNfcTag(NfcTag nfcTag);

    boolean isVisible();

    void show(FragmentManager fragmentManager, String tag);

}
