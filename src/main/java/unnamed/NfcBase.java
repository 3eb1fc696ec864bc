package unnamed;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;

import com.sybero.mdp.NfcListener;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads tags in NfcAdapter's reader mode while the host activity is resumed and hands each one to
 * the listener. Without NFC hardware there is no adapter, and the calls do nothing.
 */
public final class NfcBase {
    private static NfcBase instance;
    public NfcListener listener;

    public static synchronized NfcBase getInstance() {
        if (instance == null) {
            instance = new NfcBase();
        }
        return instance;
    }

    /**
     * Returns a JSON string like LocationStarter's: 0 NFC ready, 2001 no NFC, 2002 NFC turned off.
     */
    public static String startAdapter(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        Map<String, Object> data = new LinkedHashMap<>();
        if (adapter == null) {
            data.put("code", 2001);
            data.put("msg", "设备不支持NFC");
        } else if (!adapter.isEnabled()) {
            data.put("code", 2002);
            data.put("msg", "NFC处于禁用状态");
        } else {
            data.put("code", 0);
            data.put("msg", "success");
        }
        return new JSONObject(data).toString();
    }

    public void resume(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;
            adapter.enableReaderMode(activity, tag -> {
                if (listener != null) {
                    listener.onTagDiscovered(tag);
                }
            }, flags, null);
        }
    }

    public static void pause(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableReaderMode(activity);
        }
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
