package com.sybero.mdp;

import android.nfc.Tag;

/**
 * NFC读卡回调，由宿主应用实现，传给 NfcUtils.setNfcListener
 */
public interface NfcListener {
    /**
     * Called on the NFC reader thread for each tag read while the activity is resumed.
     */
    void onTagDiscovered(Tag tag);
}
