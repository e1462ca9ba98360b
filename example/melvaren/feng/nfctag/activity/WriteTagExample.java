/*
 * The README's example: what a caller app does with an NFC tag it has found, run under Robolectric
 * against the stand-in tag of stubs/.  mvn -q test -Dtest=WriteTagExample -Dimage=FILE -Dmode=N
 */
package melvaren.feng.nfctag.activity;

import android.graphics.Bitmap;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WriteTagExample {

    @Test
    public void writeTag() throws Exception {
        // mode defaults to 0 when -Dmode is absent, but -Dimage has no default, so leaving it out
        // makes new File(null) throw NullPointerException.
        int mode = Integer.parseInt(System.getProperty("mode", "0"));
        BufferedImage image = ImageIO.read(new File(System.getProperty("image")));
        int w = image.getWidth(), h = image.getHeight();
        // getRGB returns packed ARGB ints row by row with stride w, the layout createBitmap
        // expects. The image must already have the size the chosen mode needs, or writeBitmap
        // refuses it with 2.
        Bitmap bitmap = Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);

        Bundle extras = new Bundle();
        extras.putShort("sak", (short) 0x00);
        extras.putByteArray("atqa", new byte[]{0x44, 0x00});
        // The mock tag offers only NFC-A, with extras giving SAK 0 and ATQA 44 00, which NfcA.get
        // reads back.
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x5C, 0x22, 0x31, 0x6F, (byte) 0x80},
                new int[]{TagTechnology.NFC_A}, new Bundle[]{extras}, 0);
        NfcA nfcA = NfcA.get(tag);

        NfcImageWriter writer = new NfcImageWriter();
        // connect returns 1 on success and -1 when the tag is gone, as the tests show.
        System.out.println("connect: " + writer.connect(nfcA));
        int[] result = new int[1];
        // writeBitmap runs on its own thread so this thread can poll getProgress. The one-element
        // array lets the lambda hand back its result, because captured locals must be effectively
        // final.
        Thread thread = new Thread(() -> result[0] = writer.writeBitmap(mode, bitmap));
        thread.start();
        while (thread.isAlive()) {
            System.out.println("progress: " + writer.getProgress());
            // join(100) waits at most 100 ms, so progress prints about ten times a second until
            // the writer thread ends.
            thread.join(100);
        }
        System.out.println("writeBitmap: " + result[0] + ", progress: " + writer.getProgress());
        System.out.println(writer.getUid(tag));

        // The shadow behind nfcA holds every byte the writer sent, split into planes.
        ShadowEpaperTag epaperTag = Shadow.extract(nfcA);
        int width = writer.widths[mode];
        for (int i = 0; i < epaperTag.planes.size(); i++) {
            byte[] plane = epaperTag.planes.get(i);
            // A plane packs 8 pixels per byte, so rows = bits / width; a 5000-byte plane at width
            // 200 gives 40000 / 200 = 200 rows.
            BufferedImage out = new BufferedImage(width, plane.length * 8 / width, BufferedImage.TYPE_BYTE_BINARY);
            // Pixels run row-major with the leftmost pixel in the high bit; a set bit becomes
            // white, a clear bit black.
            for (int p = 0; p < width * out.getHeight(); p++)
                out.setRGB(p % width, p / width, (plane[p / 8] >> (7 - p % 8) & 1) == 1 ? 0xFFFFFF : 0);
            // The mode and plane index keep files apart, so mode 8's second plane goes to
            // plane-8-1.png.
            File file = new File("target/plane-" + mode + "-" + i + ".png");
            ImageIO.write(out, "png", file);
            System.out.println("plane " + i + ": " + file);
        }
    }
}
