/*
 * Sorts each pixel of a bitmap into red or not red and builds a two-colour copy. Red pixels become
 * opaque pure red that keeps their own red level, and all other pixels become opaque white. The
 * constructor first runs extractChannels, which sizes every array from the source and splits its
 * pixels into red, green and blue planes. It then runs ditherPixels, which reads those planes and
 * overwrites pixels in place, and toBitmap wraps pixels in a new bitmap. Every array is width ×
 * height long and indexed row by row as width * y + x.
 */
package melvaren.feng.nfctag.activity;

import android.graphics.Bitmap;

/**
 * Class used to manipulate a Bitmap
 */
public class BitmapDitherer {
    private Bitmap source;
    private Bitmap result;

    private int[] pixels;
    private int[] pixelsCopy;
    private int[] colorBuffer;

    private int width;
    private int height;

    private int[] red;
    private int[] green;
    private int[] blue;
    private int[] output;

    /**
     * extractChannels must run first because it sets width and height and allocates every array
     * that ditherPixels writes.
     */
    public BitmapDitherer(Bitmap source) {
        this.source = source;
        extractChannels();
        ditherPixels();
    }

    /**
     * Get the result image as a Bitmap
     *
     * @return the dithered image as a Bitmap
     */
    public Bitmap toBitmap() {
        // Each call makes a new bitmap from the current pixels, so two calls give two bitmaps with
        // the same content.
        result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * A pixel counts as red when its red is above 150, its green below 150 and its blue below 200.
     * For example, 0xFFC83264 (200, 50, 100) becomes 0xFFC80000, while 0xFF808080 becomes
     * 0xFFFFFFFF. The returned output holds the source red level for red pixels and 255 for the
     * rest. Only the channel planes are read, so a second call gives the same result.
     */
    public int[] ditherPixels() {
        int alpha;
        int red;
        int green;
        int blue;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int newPixelV = 255;
                if ((this.red[width * (y) + x] > 150) &
                        (this.green[width * (y) + x] < 150) &
                        (this.blue[width * (y) + x] < 200)) {

                    // Pixels on the top, left and right edges have no neighbours to compare
                    red = y == 0 || x == 0 || x == width - 1 ? 0 : this.red[width * (y) + x + 1];
                    // The && skips the green and blue reads when red was forced to 0. This stops x
                    // + 1 in the last column of the bottom row from indexing past the arrays, and
                    // stops y - 1 on the top row from going negative.
                    if ((red > 150) &&
                            (this.green[width * (y) + x + 1] < 150) &
                            (this.blue[width * (y) + x + 1] < 200)) {

                        red = this.red[width * (y - 1) + x + 1];
                        if ((red > 150) &
                                (this.green[width * (y - 1) + x + 1] < 150) &
                                (this.blue[width * (y - 1) + x + 1] < 200)) {

                            red = this.red[width * (y - 1) + x];
                            if ((red > 150) &
                                    (this.green[width * (y - 1) + x] < 150) &
                                    (this.blue[width * (y - 1) + x] < 200)) {

                                red = this.red[width * (y - 1) + x - 1];
                                if ((red > 150) &
                                        (this.green[width * (y - 1) + x - 1] < 150) &
                                        (this.blue[width * (y - 1) + x - 1] < 200)) {

                                    alpha = newPixelV;
                                    green = 0;
                                    blue = 0;

                                    // This runs only when the right, upper-right, upper and
                                    // upper-left neighbours are also red. pixels is overwritten
                                    // again below, so only colorBuffer and pixelsCopy keep this
                                    // value.
                                    pixels[width * (y) + x] = (alpha << 24) | (red << 16) | (green << 8) | blue;
                                    colorBuffer[width * (y) + x] = (alpha << 24) | (green << 8) | blue;
                                    pixelsCopy[width * (y) + x] = pixels[width * (y) + x];
                                }
                            }
                        }
                    }

                    // A red pixel keeps its own red, whatever its neighbours
                    red = this.red[width * (y) + x];
                    pixels[width * (y) + x] = (newPixelV << 24) | (red << 16);
                } else {
                    // Non-red pixels become opaque white, 0xFFFFFFFF, while pixelsCopy stores 255
                    // rather than the packed colour.
                    alpha = newPixelV;
                    red = newPixelV;
                    green = newPixelV;
                    blue = newPixelV;

                    pixels[width * (y) + x] = (alpha << 24) | (red << 16) | (green << 8) | blue;
                    colorBuffer[width * (y) + x] = pixels[width * (y) + x];
                    pixelsCopy[width * (y) + x] = newPixelV;
                }

                // In the red branch red holds the source red level; in the white branch it holds
                // 255.
                output[width * (y) + x] = red;
            }
        }

        return output;
    }

    /**
     * Sets width and height from the source and allocates every buffer before filling the channel
     * planes.
     */
    private void extractChannels() {
        int alpha;
        int red;
        int green;
        int blue;

        width = source.getWidth();
        height = source.getHeight();

        pixels = new int[width * height];
        pixelsCopy = new int[width * height];
        colorBuffer = new int[width * height];

        this.red = new int[width * height];
        this.green = new int[width * height];
        this.blue = new int[width * height];
        output = new int[width * height];

        // get pixel array from source
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        int pixel = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // get current index in 2D-matrix
                pixel = pixels[width*y + x];

                // get alpha of pixel
                alpha = (pixel & 0xFF000000) >> 24;
                // Masking before shifting leaves each channel in 0..255; for example, 0xFFC83264
                // gives red 200, green 50 and blue 100.
                red = (pixel & 0x00FF0000) >> 16;
                green = (pixel & 0x0000FF00) >> 8;
                blue = (pixel & 0x000000FF);

                this.red[width*y + x] = red;
                this.green[width*y + x] = green;
                this.blue[width*y + x] = blue;
            }
        }
    }
}
