/*
 * Sends a bitmap to an NFC-A tag as a packed image with one bit per pixel, using a fixed command
 * sequence, and also offers smaller raw frame and command senders. connect must be called first,
 * because every sender uses the stored tag. writeBitmap checks the bitmap size against the
 * per-mode tables, then runs writeConfigBlocks and sendImage, or sendDualImage for mode 8. Both
 * packers fill the shared frameBW and frameR buffers, taking the second plane from ditherBitmap,
 * and both update progress, which getProgress returns. Each checked tag reply must match an
 * expected two-byte status before the next step runs.
 */
package melvaren.feng.nfctag.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;

public class NfcImageWriter {

    /**
     * These packing buffers are shared and reused by every write; 58080 bytes fits the largest
     * mode, 880 / 8 × 528. A mode refills only the bytes it sends, so bytes left from an earlier,
     * larger image sit past that point and are not sent.
     */
    byte [] frameBW = new byte [58080];
    byte [] frameR = new byte [58080];

    NfcA nfcTag;
    public int progress = 0;
    /**
     * The per-mode tables are indexed by modeCode 0..8, and any other index throws
     * ArrayIndexOutOfBoundsException. For each mode, packetCounts × (packetSizes − 3) equals
     * rowCounts × widths / 8, so the packets carry exactly the packed image. For example, mode 0
     * is 200 / 8 × 200 = 5000 bytes in 50 packets of 100, and mode 6 is 176 / 8 × 264 = 5808 bytes
     * in 48 packets of 121.
     */
    int[] widths = { 200, 128, 128, 400, 800, 880, 176, 128, 200};
    int[] rowCounts = { 200, 250, 296, 300, 480, 528, 264, 296, 200};
    byte[] packetSizes = { 103, 103, 67, 103, 103, 113, 124, 67, 103};
    int[] packetCounts = { 50, 40, 74, 150, 480, 528, 48, 74, 50};
    byte [] modeCodes = { 0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * colorModes chooses the packing: 0 fills only the black/white plane, and 1 also fills the red
     * plane from the dithered image (modes 7 and 8).
     */
    int[] colorModes = new int[]{ 0, 0, 0, 0, 0, 0, 0, 1, 1};
    int[] heights = { 200, 250, 296, 300, 480, 528, 264, 296, 200};

    public NfcImageWriter() {
        progress = 0;
    }

    /**
     * Stores the tag, opens it and sets a 700 ms transceive timeout. Returns 1 on success and -1
     * when connecting throws; nfcTag stays set in both cases.
     */
    public int connect(NfcA ta) {
        nfcTag = ta;
        progress = 0;

        try {
            nfcTag.connect();

            nfcTag.setTimeout(700);

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 1;
    }

    public int getProgress () {
        return progress;
    }

    // RUN ME IN A THREAD!
    public int writeBitmap (int modeCode, Bitmap bitmap) {
        boolean success = false;
        if (!(
                bitmap.getHeight() == heights[modeCode] &&
                        bitmap.getWidth() == widths[modeCode]
        ) && !(
                bitmap.getHeight() == widths[modeCode] &&
                        bitmap.getWidth() == heights[modeCode]
        ))
            return 2;

        try {

            // Reset the progress
            progress = 0;

            if (modeCode == 8) {
                success = sendDualImage(nfcTag, modeCode, bitmap);
            } else {
                // Because of &&, the image is sent only after the config write returns true.
                success = writeConfigBlocks(nfcTag) && sendImage(nfcTag, modeCode, bitmap);
            }

            if (!success) {

                // Set task progress to -1
                progress = -1;
                return 0;
            }

        } catch (IOException e) {
            e.printStackTrace();

            // Set task progress to -1
            progress = -1;
            return -1;
        }

        return 1;
    }

    /**
     * Reads pages 4, 8 and 12 with the Type 2 READ command into verify, 16 bytes (four pages) per
     * read, and compares the result with block_settings1. Unless Arrays.equals reports them equal,
     * it writes pages 4 to 14 four bytes at a time. A failed read is only logged and leaves zeros
     * in verify, while a failed write returns false.
     */
    public boolean writeConfigBlocks(NfcA ta) {

        byte[] verify = new byte[3 * 16];
        try {
            System.arraycopy(ta.transceive(new byte[]{T2T_READ, (byte) 0x04}), 0, verify, 0 * 16, 16);
            System.arraycopy(ta.transceive(new byte[]{T2T_READ, (byte) 0x08}), 0, verify, 1 * 16, 16);
            System.arraycopy(ta.transceive(new byte[]{T2T_READ, (byte) 0x0C}), 0, verify, 2 * 16, 16);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] block_settings1 = {
                (byte) 0x03, (byte) 0x00, (byte) 0xFE, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

        if (!Arrays.equals(block_settings1, verify)) {

            // Page i + 4 gets bytes i*4 to i*4+3, so i = 10 writes page 14 with bytes 40 to 43.
            for (int i = 0; i < 11; i++) {
                try {
                    ta.transceive(new byte[]{T2T_WRITE,
                            (byte) (i + 0x04), block_settings1[i * 4],
                            block_settings1[i * 4 + 1],
                            block_settings1[i * 4 + 2],
                            block_settings1[i * 4 + 3]});

                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends a fixed series of 0xCD-prefixed commands, and each checked reply must start 00 00. The
     * order is setup commands 0x0D, 0x00 with the mode code, and 0x01 to 0x05; then 0x07, the
     * image packets as 0x08, 0x09 and 0x0A; then polling with 0x0B and a final 0x0C. Returns false
     * on the first bad checked reply or on an IOException, leaving progress where it stopped for
     * writeBitmap to set to -1.
     */
    public boolean sendImage(NfcA ta, int modeCode, Bitmap bitmap) {

        try {

            byte[] result;

            result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x0D});
            if (result[0] != (byte) 0x00 || result[1] != (byte) 0x00) return false;

            result = ta.transceive(new byte[]{
                    (byte) 0xcd, (byte) 0x00, modeCodes[modeCode]});
            if (result[0] != (byte) 0x00 || result[1] != (byte) 0x00) return false;
            SystemClock.sleep(50);

            result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x01});
            if (result[0] != (byte) 0x00 || result[1] != (byte) 0x00) return false;
            SystemClock.sleep(20);

            result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x02});
            if (result[0] != (byte) 0x00 || result[1] != (byte) 0x00) return false;
            SystemClock.sleep(20);

            result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x03});
            if (result[0] != (byte) 0x00 || result[1] != (byte) 0x00) return false;
            SystemClock.sleep(20);

            result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x04});
            if (result[0] != (byte) 0x00 || result[1] != (byte) 0x00) return false;
            SystemClock.sleep(20);

            result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x05});
            if (result[0] != (byte) 0x00 || result[1] != (byte) 0x00) return false;
            SystemClock.sleep(10);

            // Dither
            Bitmap ditheredBitmap = ditherBitmap(bitmap);

            // Prepare pixels
            int[] pixel_array = new int[bitmap.getWidth() * bitmap.getHeight()];
            int[] dithered_pixel_array = new int[ditheredBitmap.getWidth() * ditheredBitmap.getHeight()];

            // Modes 1, 2, 6 and 7 are rotated 270 degrees, so a bitmap heights[modeCode] wide and
            // widths[modeCode] tall yields rows widths[modeCode] pixels wide; for mode 1, 250 ×
            // 128 becomes 128 × 250. Both arrays keep their length, because rotation only swaps
            // the sides.
            if (modeCode == 1 || modeCode == 2 || modeCode == 6 || modeCode == 7) {
                if (bitmap == null) return false;

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                Matrix matrix = new Matrix();
                matrix.setRotate(270);

                // Rotate both the original and the dithered bitmap
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
                Bitmap ditheredRotatedBitmap = Bitmap.createBitmap(ditheredBitmap, 0, 0, width, height, matrix, false);

                rotatedBitmap.getPixels(pixel_array, 0, rotatedBitmap.getWidth(), 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight());
                ditheredRotatedBitmap.getPixels(dithered_pixel_array, 0, rotatedBitmap.getWidth(), 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight());
            } else {
                bitmap.getPixels(pixel_array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                bitmap.getPixels(dithered_pixel_array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }

            if (colorModes[modeCode] == 0) {
                // Mode 1 steps 8 * 16 = 128 pixels per row, which equals widths[1], so it packs
                // the same way as the general branch.
                if (modeCode == 1) {
                    // Populate frame array
                    for (int j = 0; j < rowCounts[modeCode]; j++) {
                        for (int k = 0; k < 16; k++) {
                            byte b = (byte) 0x00;

                            // Each byte packs eight pixels from left to right, with the first
                            // pixel in the top bit. A pixel sets its bit when its low (blue) byte
                            // is above 128, so white 0xFFFFFFFF gives 1 and black 0xFF000000 gives
                            // 0. White, black, black, white, white, white, black, white gives
                            // 0b10011101, which is 0x9D.
                            for (int l = 0; l < 8; l++) {
                                b <<= 1;
                                if ((pixel_array[l + k*8 + j*8*16] & 0xFF) > 128)
                                    b |= 1;
                            }

                            frameBW[16 * j + k] = b;
                            frameR[16 * j + k] = (byte) 0x00;
                        }
                    }
                } else {
                    // Populate frame array
                    for (int j = 0; j < rowCounts[modeCode]; j++) {
                        // Row j of widths / 8 bytes starts at offset (widths / 8) * j; for
                        // example, row 2 of mode 3 starts at byte 100. frameR is zeroed for these
                        // single-plane modes.
                        for (int k = 0; k < widths[modeCode] / 8; k++) {
                            byte b = (byte) 0x00;

                            for (int l = 0; l < 8; l++) {
                                b <<= 1;
                                if ((pixel_array[l + k*8 + j*widths[modeCode]] & 0xFF) > 128)
                                    b |= 1;
                            }

                            frameBW[(widths[modeCode] / 8) * j + k] = b;
                            frameR[(widths[modeCode] / 8) * j + k] = (byte) 0x00;
                        }
                    }
                }
            } else if (colorModes[modeCode] == 1) {
                // Populate frame array
                for (int j = 0; j < rowCounts[modeCode]; j++) {
                    for (int k = 0; k < widths[modeCode]/8; k++) {
                        byte b1 = (byte) 0x00;
                        byte b2 = (byte) 0x00;

                        for (int l = 0; l < 8; l++) {
                            b1 <<= 1;
                            b2 <<= 1;

                            // The black/white bit is set only for original pixels that are exactly
                            // opaque white. The red-plane bit is set when the dithered pixel's
                            // blue byte is above 128. BitmapDitherer gives red pixels blue 0 and
                            // makes every other pixel white, so a 0 bit in that plane marks red.
                            if (pixel_array[l + k*8 + j*widths[modeCode]] == Color.WHITE)
                                b1 |= 1;

                            if ((dithered_pixel_array[l + k*8 + j*widths[modeCode]] & 0xFF) > 128)
                                b2 |= 1;
                        }

                        frameBW[(widths[modeCode]/8) * j + k] = b1;
                        frameR[(widths[modeCode]/8) * j + k] = b2;
                    }
                }
            }

            // Write phase 1
            result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x07});
            if (result[0] != (byte)0x00 || result[1] != (byte)0x00) return false;

            byte[] frame1;

            // Each packet is 0xCD 0x08, then a payload length of packetSizes − 3, then that many
            // bytes of frameBW from offset fc × (packetSizes − 3). For example, packet 3 of mode 2
            // carries bytes 192 to 255.
            for (int fc = 0; fc < packetCounts[modeCode]; fc++) {

                frame1 = new byte[packetSizes[modeCode]];
                System.arraycopy(new byte[]{
                                (byte)0xcd, (byte)0x08,
                                (byte)(packetSizes[modeCode] - 3)},
                        0, frame1, 0, 3);
                System.arraycopy(frameBW, fc*(packetSizes[modeCode]-3), frame1, 3, packetSizes[modeCode]-3);

                // Mode 6 sends nothing here, so its check re-reads the earlier 0x07 answer and the
                // loop only moves progress below 50. Its frameBW is sent after 0x09 below.
                if (modeCode != 6) {
                    result = ta.transceive(frame1);
                }

                if (result[0] != (byte)0x00 || result[1] != (byte)0x00) {
                    return false;
                }

                // Modes 6 and 7 send two passes, so this pass covers 0–49 and the second covers
                // 50–100. Other modes use 0–99 here and jump to 100 at the end.
                if (modeCode == 6 || modeCode == 7) {
                    progress = (fc * 50) / packetCounts[modeCode];
                } else {
                    progress = (fc * 100) / packetCounts[modeCode];
                }

                SystemClock.sleep(2);
            }

            // Mode 5 adds one more 110-byte packet of 0xFF after its 528 image packets, and the
            // reply to it is not checked.
            if (modeCode == 5) {
                byte[] frame = new byte[113];
                System.arraycopy(new byte[]{(byte) 0xcd, (byte) 0x08, (byte) 110}, 0, frame, 0, 3);
                for (int ii = 0; ii < 110; ii++)
                    frame[3 + ii] = (byte) 0xFF;
                ta.transceive(frame);
            }

            result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x09});
            if (result[0] != (byte)0x00 || result[1] != (byte)0x00) {
                return false;
            }

            if (modeCode == 6) {
                SystemClock.sleep(100);
                // Write BW frame
                for (int fc = 0; fc < 48; fc++) {
                    byte[] frame = new byte[124];
                    System.arraycopy(new byte[]{
                                    (byte) 0xcd, (byte) 0x08, (byte) 121},
                            0, frame, 0, 3);
                    System.arraycopy(frameBW, fc * 121, frame, 3, 121);
                    progress = 51 + (fc * 50 / 48);

                    result = ta.transceive(frame);
                    if (result[0] != (byte) 0x00 || result[1] != (byte) 0x00) {
                        return false;
                    }

                    SystemClock.sleep(2);
                }

                SystemClock.sleep(100);
            } else if (modeCode == 7) {
                // Write R frame
                for (int fc = 0; fc < packetCounts[modeCode]; fc++) {
                    byte[] frame = new byte[packetSizes[modeCode]];
                    System.arraycopy(new byte[]{
                                    (byte)0xcd, (byte)0x08,
                                    (byte)(packetSizes[modeCode] - 3)},
                            0, frame, 0, 3);
                    System.arraycopy(frameR, fc * (packetSizes[modeCode] - 3),
                            frame, 3, packetSizes[modeCode] - 3);
                    result = ta.transceive(frame);
                    if (result[0] != (byte) 0x00 || result[1] != (byte) 0x00) {
                        return false;
                    }

                    progress = 50 + ((fc * 50) / packetCounts[modeCode]);

                    SystemClock.sleep(2);
                }
            }

            SystemClock.sleep(200);

            result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x0A});
            if (result[0] != (byte)0x00 || result[1] != (byte)0x00) return false;

            SystemClock.sleep(300);

            // Polls with 0x0B every 25 ms, up to 2400 times. An FF 00 reply is followed by 0x0C,
            // which must answer 00 00.
            int timeout = 0;
            // Poll until the tag reports that it is ready
            while (true) {
                timeout++;
                result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x0B});
                if (result[0] == (byte) 0xFF && result[1] == (byte) 0x00) {
                    result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x0C});
                    if (result[0] != (byte) 0x00 || result[1] != (byte) 0x00) return false;
                    break;
                }
                // Give up after about a minute
                if (timeout > 2400) return false;
                SystemClock.sleep(25);
            }

            progress = 100;
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Sends mode 8 without writeConfigBlocks, rotation or the mode setup command. The order is
     * checked commands 0x0D, 0x01 to 0x03 and 0x07; 50 packets of frameBW; 0x0E; 50 packets of
     * frameR; 0x0A; then polling with 0x0B. IOException is thrown on to writeBitmap rather than
     * caught. Here the red-plane bit is set when the dithered blue byte is below 128, so a 1 marks
     * a red pixel, and polling ends at FF 00 without sending 0x0C.
     */
    public boolean sendDualImage(NfcA ta, int modeCode, Bitmap bitmap) throws IOException {

        byte[] result;

        SystemClock.sleep(10);

        result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x0D});

        if (result[0] != (byte)0x00 || result[1] != (byte)0x00) return false;
        SystemClock.sleep(10);

        result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x01});

        if (result[0] != (byte)0x00 || result[1] != (byte)0x00) return false;
        SystemClock.sleep(10);

        result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x02});

        if (result[0] != (byte)0x00 || result[1] != (byte)0x00) return false;
        SystemClock.sleep(10);

        result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x03});
        if (result[0] != (byte)0x00 || result[1] != (byte)0x00) return false;

        SystemClock.sleep(100);
        result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x07});
        if (result[0] != (byte)0x00 || result[1] != (byte)0x00) return false;

        SystemClock.sleep(100);

        byte[] frame;

        // p walks frameBW and frameR together and reaches 25 × 200 = 5000 for a 200 × 200 image,
        // which the two passes of 50 × 100 bytes send in full.
        int p = 0;
        int[] pixel_array = new int[bitmap.getWidth() * bitmap.getHeight()];
        int[] dithered_pixel_array = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixel_array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        Bitmap ditheredBitmap = ditherBitmap(bitmap);

        ditheredBitmap.getPixels(dithered_pixel_array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for (int j = 0; j < rowCounts[modeCode]; j++) {

            for (int k = 0; k < widths[modeCode] / 8; k++) {

                byte b1 = (byte) 0x00;
                byte b2 = (byte) 0x00;

                for (int l = 0; l < 8; l++) {

                    b1 <<= 1;
                    b2 <<= 1;

                    if (pixel_array[l + k*8 + j*widths[modeCode]] == Color.WHITE) {
                        b1 |= 1;
                    }

                    if ((dithered_pixel_array[l + k*8 + j*widths[modeCode]] & 0xFF) < 128) {
                        b2 |= 1;
                    }

                }

                frameBW[p] = b1;
                frameR[p++] = b2;
            }
        }

        // Write BW frame for first framebuffer
        for (int fc = 0; fc < 50; fc++) {
            frame = new byte[103];
            System.arraycopy(new byte[] {
                    (byte) 0xcd, (byte) 0x08, (byte) 100}, 0, frame, 0, 3);
            System.arraycopy(frameBW, fc*100, frame, 3, 100);
            // progress runs 0–49 over the first pass and 50–99 over the second.
            progress = 100 * (fc) / 100;

            result = ta.transceive(frame);
            if (result[0] != (byte)0x00 || result[1] != (byte)0x00) return false;

            SystemClock.sleep(5);
        }

        // 0x0E sits between the two passes and must answer 00 00 before the red plane is sent.
        result = ta.transceive(new byte[] {
                (byte) 0xcd, (byte) 0x0E});
        if (result[0] != (byte)0x00 || result[1] != (byte)0x00) return false;

        SystemClock.sleep(30);

        // Write R frame for second framebuffer
        for (int fc = 0; fc < 50; fc++) {
            frame = new byte[103];
            System.arraycopy(new byte[] {
                    (byte) 0xcd, (byte) 0x08, (byte) 100}, 0, frame, 0, 3);
            System.arraycopy(frameR, fc*100, frame, 3, 100);
            progress = 100 * (fc + 50) / 100;

            result = ta.transceive(frame);
            if (result[0] != (byte)0x00 || result[1] != (byte)0x00) return false;

            SystemClock.sleep(5);
        }

        SystemClock.sleep(100);

        result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x0A});
        if (result[0] != (byte)0x00 || result[1] != (byte)0x00) return false;

        SystemClock.sleep(1000);

        // Polls every 500 ms, up to 120 times, after a one-second wait.
        int timeout = 0;
        while (true) {

            result = ta.transceive(new byte[]{(byte) 0xcd, (byte) 0x0B});

            if (result[0] == (byte)0xFF && result[1] == (byte)0x00) {
                progress = 100;
                return true;
            }

            // Give up after about a minute
            if (++timeout > 120) return false;

            SystemClock.sleep(500);
        }

    }

    /**
     * First asks the tag with FF FE 02 00: FF 00 returns 0 without sending, and any reply other
     * than FF EE returns 3. Otherwise sends FF FE 00, the length, and img up to its first zero
     * byte. An FF 00 reply then returns 1, any other reply 2, and an IOException -1.
     */
    public int sendFrame(byte [] img) {

        byte[] result;
        try {
            result = nfcTag.transceive(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0x02, (byte) 0x00});

            if (result[0] == (byte) 0xFF && result[1] == (byte) 0x00)
                return 0;

            if (result[0] != (byte) 0xFF || result[1] != (byte) 0xEE)
                return 3;

            int length = lengthUntilZero(img);

            // (byte) length keeps only the low 8 bits, so a 300-byte img is announced as 44.
            byte[] frame = new byte[4 + length];
            System.arraycopy(new byte[]{
                            (byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) length},
                    0, frame, 0, 4);

            for (int i = 0; i < length; i++)
                frame[4 + i] = img[i];

            result = nfcTag.transceive(frame);

            if ((result[0] != (byte) 0xFF || result[1] != (byte) 0x00)) return 2;

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 1;
    }

    /**
     * The frame is FF FE 01, length1, img1, length2, img2, with each image cut at its first zero
     * byte. An image shorter than 4 bytes returns 2 before anything is sent, and a reply other
     * than FF 00 also returns 2. An IOException gives -1.
     */
    public int sendFramePair(byte[] img1, byte[] img2) {
        int length1 = lengthUntilZero(img1),
                length2 = lengthUntilZero(img2);

        byte[] frame = new byte[5 + length1 + length2];

        if (length1 < 4 || length2 < 4)
            return 2;

        System.arraycopy(new byte[]{
                        (byte) 0xFF, (byte) 0xFE, (byte) 0x01, (byte) length1},
                0, frame, 0, 4);
        for (int i = 0; i < length1; i++) {
            frame[4 + i] = img1[i];
        }

        frame[4 + length1] = (byte) length2;
        for (int i = 0; i < length2; i++) {
            frame[5 + length1 + i] = img2[i];
        }

        try {
            byte[] result = nfcTag.transceive(frame);

            if (!(result[0] == (byte) 0xFF && result[1] == (byte) 0x00)) return 2;

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 1;
    }

    /**
     * Wraps cmd, cut at its first zero byte, as FF FE FC, the length, then cmd. Reply FF 00
     * returns 1, FF 01 returns 2 and any other reply 3. A command under 4 bytes also returns 2
     * without sending, so a 2 alone does not say which case happened.
     */
    public int sendCommandFC(byte[] cmd) {
        int length = lengthUntilZero(cmd);
        byte[] frame;

        if (length < 4)
            return 2;

        frame = new byte[4 + length];
        System.arraycopy(new byte[]{
                        (byte) 0xFF, (byte) 0xFE, (byte) 0xFC, (byte) length},
                0, frame, 0, 4);
        System.arraycopy(cmd, 0, frame, 4, length);

        try {
            byte[] result = nfcTag.transceive(frame);

            if (result[0] == (byte) 0xFF && result[1] == (byte) 0x00) return 1;
            if (result[0] == (byte) 0xFF && result[1] == (byte) 0x01 ) return 2;

            return 3;

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Uses the same framing and result codes as sendCommandFC, with FD as the third header byte.
     */
    public int sendCommandFD(byte[] cmd) {
        int length = lengthUntilZero(cmd);
        byte[] frame;

        if (length < 4)
            return 2;

        frame = new byte[4 + length];
        System.arraycopy(new byte[]{
                        (byte) 0xFF, (byte) 0xFE, (byte) 0xFD, (byte) length},
                0, frame, 0, 4);
        System.arraycopy(cmd, 0, frame, 4, length);

        try {
            byte[] result = nfcTag.transceive(frame);

            if (result[0] == (byte) 0xFF && result[1] == (byte) 0x00) return 1;
            if (result[0] == (byte) 0xFF && result[1] == (byte) 0x01 ) return 2;

            return 3;

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public String getUid(Tag t) {
        return formatUid(t.getId());
    }

    /**
     * Counts the bytes before the first zero, or the whole length if there is none; {5, 7, 0, 9}
     * gives 2 and an empty array gives 0. The senders use it, so a zero byte inside a payload ends
     * that payload.
     */
    public static int lengthUntilZero(byte[] arr) {
        int i = 0;
        while (i < arr.length && arr[i] != 0) i++;
        return i;
    }

    /**
     * Builds "UID" followed by ":XX" for each byte in uppercase hex; for example, {0x04, 0xA1}
     * gives "UID:04:A1", and a null or empty id returns null. >>> binds tighter than &, so the
     * sign-extended shift is masked back to the high nibble: 0xA1 (−95) yields 0xA.
     */
    private String formatUid(byte[] id) {

        StringBuilder sb = new StringBuilder();
        sb.append("UID");

        if (id != null && id.length > 0) {

            char[] chars = new char[2];

            for (int i = 0; i < id.length; ++i) {

                sb.append(":");
                chars[0] = toDigitChar(id[i] >>> 4 & 0x0F, 16);
                chars[1] = toDigitChar(id[i] & 0x0F, 16);
                sb.append(chars);
            }

            return sb.toString();
        }

        return null;
    }

    /**
     * Returns the digit character for i in radix r, in uppercase from 10 upward (11 gives 'B').
     * Returns char 0 when i is outside 0..r−1 or r is outside Character.MIN_RADIX..MAX_RADIX.
     */
    public static char toDigitChar(int i, int r) {

        if (i >= r || i < 0) return 0;

        if (r < Character.MIN_RADIX || r > Character.MAX_RADIX) return 0;

        return (char)((i < 10) ? i + '0' : i + 'A' - 10);
    }

    /**
     * Returns a bitmap of the same size in which red pixels are opaque red and every other pixel
     * is opaque white.
     */
    public Bitmap ditherBitmap(Bitmap bitmap) {

        // Rescale the bitmap to its own size
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);

        BitmapDitherer bitmapDitherer = new BitmapDitherer(bitmap);

        return bitmapDitherer.toBitmap();
    }

    // --------------------------------------------------------
    // Private Magic Block
    // --------------------------------------------------------
    private final byte T2T_WRITE = (byte)0xA2;
    /**
     * These are the Type 2 Tag command codes used by writeConfigBlocks: READ returns 16 bytes from
     * four pages, and WRITE stores four bytes to one page.
     */
    private final byte T2T_READ = (byte)0x30;

}
