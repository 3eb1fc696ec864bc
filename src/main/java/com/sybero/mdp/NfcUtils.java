/*
 * Process-wide facade over NfcBase: a lazily created singleton that holds one NfcBase and forwards
 * listener, adapter start, resume and pause calls and byte-to-hex conversion to it.
 */
package com.sybero.mdp;

import android.app.Activity;
import android.content.Context;

import unnamed.NfcBase;

public class NfcUtils {
    private static NfcUtils nfcUtils = null;
    private NfcBase nfcBase;

    private NfcUtils() {
        nfcBase = NfcBase.getInstance();
    }

    /**
     * The second null check under the class lock means concurrent first calls create only one
     * instance.
     */
    public static NfcUtils getInstance() {
        if (nfcUtils == null) {
            synchronized (NfcUtils.class) {
                if (nfcUtils == null) {
                    nfcUtils = new NfcUtils();
                }
            }
        }
        return nfcUtils;
    }


    /**
     * The listener is written onto the held NfcBase and replaces any listener set earlier through
     * this object.
     */
    public void setNfcListener(NfcListener listener) {
        this.nfcBase.listener = listener;
    }

    public String onStartNfcAdapter(Context app) {
        return NfcBase.startAdapter(app);
    }

    public void onResumeNfcAdapter(Activity app) {
        nfcBase.resume(app);
    }

    public void onPauseNfcAdapter(Activity app) {
        NfcBase.pause(app);
    }

    public String ByteArrayToHexString(byte[] bytes) {
        return NfcBase.bytesToHexString(bytes);
    }
}
