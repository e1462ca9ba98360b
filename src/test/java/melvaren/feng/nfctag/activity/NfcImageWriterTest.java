/*
 * Drives NfcImageWriter against the ShadowEpaperTag that Robolectric puts behind NfcA, then checks
 * the writer's return codes together with what the shadow recorded: pages, planes, panel code,
 * frames and commands. JUnit builds a fresh instance for each test, so every test gets a new
 * writer, tag and shadow. Most tests connect first; the mode-eight dither test calls ditherBitmap
 * alone. Setting epaper.taken makes the shadow throw TagLostException, which is how the tests
 * reach the lost-tag results. Across these tests 1 means done, 2 means refused and -1 means the
 * tag was lost.
 */
package melvaren.feng.nfctag.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class NfcImageWriterTest {
    private static final byte[] ID = {0x04, (byte) 0xA1, 0x5C};

    private final NfcImageWriter writer = new NfcImageWriter();
    private final Tag tag = tag(ID);
    private final NfcA nfcA = NfcA.get(tag);
    /**
     * The shadow is the same object nfcA talks to, so setting taken on it affects the writer's
     * next call.
     */
    private final ShadowEpaperTag epaper = Shadow.extract(nfcA);

    private static Tag tag(byte[] id) {
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) 0x00);
        extras.putByteArray("atqa", new byte[]{0x44, 0x00});
        return Tag.createMockTag(id, new int[]{TagTechnology.NFC_A}, new Bundle[]{extras}, 0);
    }

    private static Bitmap picture(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void connectsAndReadsTheId() {
        assertEquals(1, writer.connect(nfcA));
        assertEquals("UID:04:A1:5C", writer.getUid(tag));
        // An empty id yields null rather than a bare "UID" prefix.
        assertNull(writer.getUid(tag(new byte[0])));

        epaper.taken = true;
        assertEquals(-1, writer.connect(nfcA));
    }

    @Test
    public void writesThePictureBitsAndTheConfigPages() {
        byte[] bits = new byte[200 * 200 / 8];
        // A fixed seed keeps the 5000 random bytes identical from run to run.
        new Random(7).nextBytes(bits);
        int[] pixels = new int[200 * 200];
        for (int p = 0; p < pixels.length; p++)
            pixels[p] = (bits[p / 8] >> (7 - p % 8) & 1) == 1 ? Color.WHITE : Color.BLACK;
        writer.connect(nfcA);

        assertEquals(1, writer.writeBitmap(0, Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888)));

        assertEquals(100, writer.getProgress());
        assertEquals(0, epaper.panelCode);
        assertEquals(1, epaper.planes.size());
        assertArrayEquals(bits, epaper.planes.get(0));
        byte[] config = new byte[44];
        config[0] = 0x03;
        config[2] = (byte) 0xFE;
        // Bytes 16 to 59 are pages 4 to 14. They must be all zero except byte 16 = 03 and byte 18
        // = FE.
        assertArrayEquals(config, Arrays.copyOfRange(epaper.pages, 4 * 4, 15 * 4));
    }

    @Test
    public void endsModeFiveWithAWhiteRow() {
        writer.connect(nfcA);

        assertEquals(1, writer.writeBitmap(5, picture(880, 528, Color.BLACK)));

        byte[] plane = epaper.planes.get(0);
        // The width is 880 pixels, which is 110 bytes a row. So 880 × 528 / 8 = 58080 black (zero)
        // bytes are followed by exactly one row of FF.
        assertEquals(58080 + 110, plane.length);
        assertArrayEquals(new byte[58080], Arrays.copyOf(plane, 58080));
        for (int i = 58080; i < plane.length; i++) assertEquals((byte) 0xFF, plane[i]);
    }

    @Test
    public void sendsModeEightAsBlackWhiteAndRedPlanes() {
        Bitmap bitmap = picture(200, 200, Color.WHITE);
        for (int y = 20; y < 60; y++)
            for (int x = 0; x < 200; x++) bitmap.setPixel(x, y, x < 100 ? Color.BLACK : Color.RED);
        writer.connect(nfcA);

        assertEquals(1, writer.writeBitmap(8, bitmap));

        assertEquals(100, writer.getProgress());
        assertEquals(2, epaper.planes.size());
        byte[] bw = epaper.planes.get(0), red = epaper.planes.get(1);
        // Rows are 200 / 8 = 25 bytes. Byte 10·25+5 is in row 10, above the band, so it is white.
        // Byte 40·25+5 covers x 40–47 in the black half, and byte 40·25+20 covers x 160–167 in the
        // red half.
        int white = 10 * 25 + 5, black = 40 * 25 + 5, redInside = 40 * 25 + 20;
        assertEquals((byte) 0xFF, bw[white]);
        assertEquals(0, bw[black]);
        assertEquals(0, bw[redInside]);
        assertEquals(0, red[white]);
        assertEquals(0, red[black]);
        assertEquals((byte) 0xFF, red[redInside]);
    }

    @Test
    public void refusesAWrongSizeAndReportsALostTag() {
        writer.connect(nfcA);
        // The 200×201 picture is refused before any panel command is sent, so panelCode stays -1
        // and no plane arrives.
        assertEquals(2, writer.writeBitmap(0, picture(200, 201, Color.WHITE)));
        assertEquals(-1, epaper.panelCode);
        assertEquals(0, epaper.planes.size());

        epaper.taken = true;
        // With the tag lost, mode 0 reports 0 but mode 8 reports -1. Both leave progress at -1.
        assertEquals(0, writer.writeBitmap(0, picture(200, 200, Color.WHITE)));
        assertEquals(-1, writer.getProgress());
        assertEquals(-1, writer.writeBitmap(8, picture(200, 200, Color.WHITE)));
        assertEquals(-1, writer.getProgress());
    }

    @Test
    public void dithersToTheRedInside() {
        Bitmap bitmap = picture(20, 20, Color.BLACK);
        for (int y = 5; y < 15; y++)
            for (int x = 5; x < 15; x++) bitmap.setPixel(x, y, Color.rgb(200, 30, 40));

        Bitmap dithered = writer.ditherBitmap(bitmap);

        // The reddish square comes out as rgb(200, 0, 0), while the black border pixels at (2,10)
        // and (17,17) are expected to come out white.
        assertEquals(Color.rgb(200, 0, 0), dithered.getPixel(10, 10));
        assertEquals(Color.WHITE, dithered.getPixel(2, 10));
        assertEquals(Color.WHITE, dithered.getPixel(17, 17));
    }

    @Test
    public void sendsFramesWhileTheTagHasRoom() {
        writer.connect(nfcA);
        byte[] img1 = {1, 2, 3, 4, 5}, img2 = {6, 7, 8, 9};

        assertEquals(1, writer.sendFramePair(img1, img2));
        // A stored pair is img1, then img2's length (4), then img2.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 4, 6, 7, 8, 9}, epaper.frames.get(0));
        // A 3-byte img2 is refused with 2 and adds no frame, as the final count of two frames
        // shows.
        assertEquals(2, writer.sendFramePair(img1, new byte[]{6, 7, 8}));

        assertEquals(1, writer.sendFrame(new byte[]{9, 8, 7, 0, 6}));
        // Only the bytes before the first zero are sent, so {9,8,7,0,6} arrives as {9,8,7}.
        assertArrayEquals(new byte[]{9, 8, 7}, epaper.frames.get(1));
        // The shadow holds only two frames. Once it is full, sendFrame gets 0 and sendFramePair
        // gets 2.
        assertEquals(0, writer.sendFrame(img1));
        assertEquals(2, writer.sendFramePair(img1, img2));
        assertEquals(2, epaper.frames.size());

        epaper.taken = true;
        assertEquals(-1, writer.sendFrame(img1));
    }

    @Test
    public void sendsCommandsOverTheFrameChannel() {
        writer.connect(nfcA);

        assertEquals(1, writer.sendCommandFC(new byte[]{1, 2, 3, 4}));
        assertEquals(1, writer.sendCommandFD(new byte[]{5, 6, 7, 8, 0, 9}));
        assertEquals(2, writer.sendCommandFC(new byte[]{1, 2, 0, 4}));
        // Each command goes out as FF FE, then FC or FD, then a length of 4, then four bytes. FD's
        // {5,6,7,8,0,9} was cut at the zero, while FC's {1,2,0,4} was refused with 2 and not
        // recorded.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0xFC, 4, 1, 2, 3, 4}, epaper.commands.get(0));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0xFD, 4, 5, 6, 7, 8}, epaper.commands.get(1));
        assertEquals(2, epaper.commands.size());

        epaper.taken = true;
        assertEquals(-1, writer.sendCommandFD(new byte[]{5, 6, 7, 8}));
    }
}
