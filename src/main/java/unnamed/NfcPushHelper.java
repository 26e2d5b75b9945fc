/*
 * Registers or clears an Android Beam callback that shares the current tab's URL with a nearby NFC
 * device. A static flag records whether a callback was registered, so disable does nothing when
 * enable never got an adapter, including on devices without NFC.
 */
package unnamed;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public final class NfcPushHelper implements NfcAdapter.CreateNdefMessageCallback {
    private static boolean nfcPushEnabled;

    public static void enableNfcPush(NakedBrowserProActivity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        if (adapter == null) return;
        nfcPushEnabled = true;
        adapter.setNdefPushMessageCallback(new NfcPushHelper(), activity);
    }

    public static void disableNfcPush(NakedBrowserProActivity activity) {
        if (!nfcPushEnabled) return;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        if (adapter == null) return;
        adapter.setNdefPushMessageCallback(null, activity);
        nfcPushEnabled = false;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        try {
            // The URL is pushed only when the "_nfcpushallowed" preference is on. A URL that
            // createUri rejects with IllegalArgumentException yields null, the same as the
            // preference being off, and then nothing is sent.
            if (NakedBrowserProActivity.prefs.getBoolean("_nfcpushallowed", false))
                return new NdefMessage(NdefRecord.createUri(NakedBrowserProActivity.currentTab.url));
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }
}
