/*
 * Stand-in for a battery-less NFC e-paper tag, as a Robolectric shadow of NfcA (no tag is here).
 * It keeps what it receives: Type 2 pages, the e-paper planes and panel code, and the frame channel's
 * frames and commands; a frame that finds its frame memory full is refused (FF 01). A tag taken away
 * (or sent a command it does not know) throws TagLostException.
 */
package melvaren.feng.nfctag.activity;

import android.nfc.TagLostException;
import android.nfc.tech.NfcA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(NfcA.class)
public class ShadowEpaperTag extends ShadowBasicTagTechnology {
    private static final int FRAME_MEMORY = 2;

    public final byte[] pages = new byte[64 * 4];
    public final List<byte[]> planes = new ArrayList<>();
    public final List<byte[]> frames = new ArrayList<>();
    public final List<byte[]> commands = new ArrayList<>();
    public int panelCode = -1;
    public boolean taken;
    private ByteArrayOutputStream plane;

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (taken) throw new TagLostException();
        super.connect();
    }

    /**
     * The timeout is ignored in this stub, unlike NfcA, where it bounds later transceive calls.
     */
    @Implementation
    protected void setTimeout(int timeout) {
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (taken || data.length < 2) throw new TagLostException();
        if (data[0] == (byte) 0x30) {
            return Arrays.copyOfRange(pages, data[1] * 4, data[1] * 4 + 16);
        }
        if (data[0] == (byte) 0xA2 && data.length == 6) {
            System.arraycopy(data, 2, pages, data[1] * 4, 4);
            return new byte[]{0x0A};
        }
        if (data[0] == (byte) 0xcd) {
            if (data[1] == 0x08) {
                if (plane == null) plane = new ByteArrayOutputStream();
                plane.write(data, 3, data[2] & 0xFF);
                return new byte[]{0x00, 0x00};
            }
            if (plane != null) planes.add(plane.toByteArray());
            plane = null;
            if (data[1] == 0x00) panelCode = data[2];
            if (data[1] == 0x0B) return new byte[]{(byte) 0xFF, 0x00};
            return new byte[]{0x00, 0x00};
        }
        if (data[0] == (byte) 0xFF && data[1] == (byte) 0xFE && data.length >= 4) {
            if (data[2] == 0x02) return new byte[]{(byte) 0xFF, frames.size() < FRAME_MEMORY ? (byte) 0xEE : 0x00};
            if (data[2] == 0x00 || data[2] == 0x01) {
                if (frames.size() == FRAME_MEMORY) return new byte[]{(byte) 0xFF, 0x01};
                frames.add(Arrays.copyOfRange(data, 4, data.length));
            } else if (data[2] == (byte) 0xFC || data[2] == (byte) 0xFD) commands.add(data);
            else throw new TagLostException();
            return new byte[]{(byte) 0xFF, 0x00};
        }
        throw new TagLostException();
    }
}
