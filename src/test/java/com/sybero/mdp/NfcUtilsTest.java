/*
 * Tests NfcUtils under Robolectric with a plain activity that has been created, started and
 * resumed. nfcDevice turns on simulated NFC hardware, either enabled or disabled, while a test
 * that skips it runs with no adapter. The cases cover the start result codes, tag delivery only
 * between resume and pause, and the hex form of tag ids.
 */
package com.sybero.mdp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NfcUtilsTest {
    private final NfcUtils nfc = NfcUtils.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private NfcAdapter nfcDevice(boolean enabled) {
        // The hardware flag and FEATURE_NFC are both needed for getDefaultAdapter to return an
        // adapter; tests that skip this method see no NFC at all.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(enabled);
        return adapter;
    }

    private static Tag tag(byte... id) {
        return Tag.createMockTag(id, new int[0], new Bundle[0], 0);
    }

    private int startCode() throws Exception {
        return new JSONObject(nfc.onStartNfcAdapter(activity)).getInt("code");
    }

    /** Tags read while the activity is resumed reach the listener; none after pause. */
    @Test
    public void tagsReachTheListenerOnlyWhileResumed() {
        ShadowNfcAdapter adapter = shadowOf(nfcDevice(true));
        List<String> ids = new ArrayList<>();
        // The listener records each tag id in hex, so the list shows exactly which tags got
        // through.
        nfc.setNfcListener(tag -> ids.add(nfc.ByteArrayToHexString(tag.getId())));
        nfc.onResumeNfcAdapter(activity);
        adapter.dispatchTagDiscovered(tag((byte) 0x04, (byte) 0xA1));
        nfc.onPauseNfcAdapter(activity);
        // This tag is dispatched after pause, so only 04A1 is expected.
        adapter.dispatchTagDiscovered(tag((byte) 0x05));
        assertEquals(Arrays.asList("04A1"), ids);
    }

    @Test
    public void withoutNfcStartSaysSoAndNothingThrows() throws Exception {
        // With no adapter the code is 2001, and resume and pause must still return without
        // throwing.
        assertEquals(2001, startCode());
        nfc.onResumeNfcAdapter(activity);
        nfc.onPauseNfcAdapter(activity);
    }

    @Test
    public void startTellsNfcOffFromReady() throws Exception {
        NfcAdapter adapter = nfcDevice(false);
        // An adapter that is present but disabled gives 2002; once enabled, the same call gives 0.
        assertEquals(2002, startCode());
        shadowOf(adapter).setEnabled(true);
        assertEquals(0, startCode());
    }

    @Test
    public void byteArrayToHexStringWritesTwoDigitsEachByte() {
        // Each byte gives exactly two digits, signed or not: 0 → 00, 0x0F → 0F, 0xF0 → F0, 0x7F →
        // 7F, 0x80 → 80.
        assertEquals("000FF07F80", nfc.ByteArrayToHexString(new byte[]{0, 0x0F, (byte) 0xF0, 0x7F, (byte) 0x80}));
    }
}
