/*
 * Renders QR codes with ZXing into Android bitmaps and composes a receipt image around one.
 * encodeAsBitmap turns text into a black-on-white ARGB bitmap, or null on failure.
 * generateTestReceipt layers a template, white rounded panels, a cropped QR code, text lines, an
 * optional logo, a two-line short id, a wrapped test name from displayTestName and two footer
 * labels, all at fixed pixel rows. generatePNG serializes a bitmap to PNG bytes, and getOverly
 * decodes a file's bytes into a bitmap.
 */
package com.prirorel.fedlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QRCode {
    String TAG = getClass().getName();
    private static String RECEIPT_TEMPLATE = "./data/ReceiptTemplate.png";
    private static String BASEIMAGE = "./QR_Lines.png";
    private static int WIDTH = 360;
    private static int HEIGHT = 360;
    private static String ext = ".png";
    private static String LOGO = "./data/Logo.png";


    /**
     * Named colours as packed 0xAARRGGBB values; every alpha byte is FF, so each colour is fully
     * opaque.
     */
    public enum Colors {
        BLUE(0xFF40BAD0),
        RED(0xFFE91C43),
        PURPLE(0xFF8A4F9E),
        ORANGE(0xFFF4B13D),
        WHITE(0xFFFFFFFF),
        BLACK(0xFF000000);

        private final int argb;

        Colors(int color) {
            argb = color;
        }

        public int getArgb() {
            return argb;
        }
    }

    /**
     * PNG is lossless, so the quality argument 100 does not change the output; the whole image is
     * buffered in memory before the bytes are returned.
     */
    public static byte[] generatePNG(Bitmap bitmap) {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
        return blob.toByteArray();
    }

    public static Bitmap encodeAsBitmap(String contents,
                                        int desiredWidth, int desiredHeight) {

        final int WHITE = 0xFFFFFFFF;
        final int BLACK = 0xFF000000;

        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // Level L is the lowest error correction, so a given text needs the fewest modules.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        try {
            result = writer.encode(contents, BarcodeFormat.QR_CODE,
                    desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException | WriterException iae) {
            // Unsupported format
            iae.printStackTrace();
            // Callers get null for text the encoder rejects and must check before using the
            // bitmap.
            return null;
        }

        // Sizes are read back from the matrix, since ZXing returns a larger matrix than requested
        // when the code plus its quiet zone does not fit.
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major layout: pixel (x, y) sits at y * width + x, so with width 335 the module at
        // (2, 1) lands at index 337.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    /**
     * shortId needs at least 24 characters, since four six-character groups are cut from it.
     * clinicName and testName must be non-null, while logo and font may be null. The output copies
     * the template's size and config, and rows reach 1035, so a shorter template clips the footer.
     */
    public static Bitmap generateTestReceipt(String baseQR, Bitmap testTemplate, Bitmap logo, String clinicName, String shortId, Typeface font, String testName) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final int QR_SIZE = 335;
        Bitmap qrBitmap = encodeAsBitmap(baseQR, QR_SIZE, QR_SIZE);
        int width = testTemplate.getWidth();
        int height = testTemplate.getHeight();
        int qrWidth = qrBitmap.getWidth();
        int qrHeight = qrBitmap.getHeight();

        Bitmap combined = Bitmap.createBitmap(width, height, testTemplate.getConfig());
        Canvas canvas = new Canvas(combined);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(36);
        paint.setFakeBoldText(true);
        paint.setAntiAlias(true);
        canvas.drawBitmap(testTemplate, new Matrix(), null);


        paint.setColor(Color.WHITE);
        int roundRectMargin = 10;
        // The panel spans 14/16 of the width plus a 10-pixel margin, centred: on a 480-pixel
        // canvas 14*480/16 is 420, so left is (480-420-10)/2 = 25 and right is 455, from row 65 to
        // 750.
        RectF rect = new RectF((canvas.getWidth() - (14 * canvas.getWidth()) / 16 - roundRectMargin) / 2, 65, (canvas.getWidth() + (14 * canvas.getWidth()) / 16 + roundRectMargin) / 2, 750);

        canvas.drawRoundRect(rect, 20, 20, paint);
        final int spaceFromCrop = 30;
        final int cropdImageWidth = qrBitmap.getWidth() - spaceFromCrop;
        // With the 335-pixel bitmap this source rectangle runs from (30, 30) to (305, 305),
        // trimming a 30-pixel border before scaling.
        Rect desiredQRImageSize = new Rect(spaceFromCrop, spaceFromCrop, cropdImageWidth, cropdImageWidth);
        // The cropped code goes into a 300-pixel square at rows 100 to 400, centred: a 480-pixel
        // canvas gives left 90. A template narrower than 300 pixels pins it to the left edge.
        int QRLeftPosition = (width - 300) / 2;
        if (QRLeftPosition <= 0) {
            QRLeftPosition = 0;
        }
        canvas.drawBitmap(qrBitmap, desiredQRImageSize, new Rect(QRLeftPosition, 100, QRLeftPosition + 300, 400), null);

        Rect textSize = new Rect();
        paint.getTextBounds("ACMECARE", 0, "ACMECARE".length(), textSize);
        paint.setColor(Color.BLACK);
        // Text align is CENTER, so the x given is the middle of the text.
        canvas.drawText("ACMECARE", canvas.getWidth() / 2, 430, paint);

        paint.getTextBounds(clinicName, 0, clinicName.length(), textSize);
        paint.setColor(Color.BLACK);
        canvas.drawText(clinicName, canvas.getWidth() / 2, 480, paint);
        if (logo != null) {
            int logopncanvasWidthOffset = 60; //leaving space on both sides of the logo
            // The logo loses 60 pixels of width for side space, then both sides are divided by one
            // ratio that caps the height at 100: a 400 by 200 logo becomes 170 by 100 with ratio
            // 2.
            int logoWidth = logo.getWidth() - logopncanvasWidthOffset;
            int canvasLogoHeigthOffset = 100;
            int logoHeight = logo.getHeight();
            float logoRatio = 1;
            if (logoHeight > canvasLogoHeigthOffset) {
                logoRatio = 1.0f * logo.getHeight() / canvasLogoHeigthOffset;
            }

            logoWidth = (int) (logoWidth / logoRatio);
            logoHeight = (int) (logo.getHeight() / logoRatio);
            logo = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, true);

            float xOffsetLogo = (canvas.getWidth() - logo.getWidth()) / 2;
            // Centres the logo in the 120-pixel band starting at row 500, so a 100-pixel-high logo
            // starts at row 510.
            float yOffsetLogo = (120 - logo.getHeight()) / 2 + 500;
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(logo, xOffsetLogo, yOffsetLogo, null);
        }
        paint.setColor(Color.WHITE);
        paint.setTextSize(25);

        if (font != null) {
            paint.setTypeface(Typeface.create(font, Typeface.NORMAL));
            paint.setLetterSpacing(-0.05f);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        final int split = 6;
        // Builds two lines, each six characters, a dash and six more, 13 characters in all, which
        // matches totalChars.
        String QR_part1 = shortId.substring(0, split) + "-" + shortId.substring(split, split * 2);
        paint.getTextBounds(QR_part1, 0, QR_part1.length(), textSize);
        final float textWidth1 = paint.measureText(QR_part1);
        String QR_part2 = shortId.substring(split * 2, split * 3) + "-" + shortId.substring(split * 3, split * 4);
        paint.getTextBounds(QR_part2, 0, QR_part2.length(), textSize);
        final float textWidth2 = paint.measureText(QR_part2);
        float maxTextSize = 0;
        String template = "MW";
        // The wider of the M and W glyphs at the current size and typeface becomes the uniform
        // cell width for each drawn character.
        for (int i = 0; i < template.length(); i++) {
            maxTextSize = Math.max(paint.measureText(template, i, i + 1), maxTextSize);
        }

        final int totalChars = 13;

        float totalWidthOfRect = totalChars * maxTextSize;
        paint.setTextSize(25);

        paint.setColor(Color.BLACK);
        final int QR_part1_length = QR_part1.length();
        float[] individualCharactersSizeArray = new float[QR_part1_length];

        paint.getTextWidths(QR_part1, individualCharactersSizeArray);
        float longestCharacterSize = -1;
        for (int i = 0; i < QR_part1_length; i++) {
            if (individualCharactersSizeArray[i] > longestCharacterSize) {
                longestCharacterSize = individualCharactersSizeArray[i];
            }
        }

        // draw each character in a fixed-width cell so both lines line up
        for (int i = 0; i < QR_part1.length(); i++) {
            float w = paint.measureText(QR_part1, i, i + 1);
            // Each character is centred in cell i. With a 480-pixel canvas and a 20-pixel cell,
            // the 260-pixel block starts at 110, so character 0 is centred at 120 and character 12
            // at 360. The second line reuses the same x positions at row 720.
            canvas.drawText(QR_part1, i, i + 1, (canvas.getWidth() - totalWidthOfRect) / 2 + maxTextSize / 2 + i * maxTextSize, 680, paint);
        }
        for (int i = 0; i < QR_part2.length(); i++) {
            float w = paint.measureText(QR_part2, i, i + 1);
            canvas.drawText(QR_part2, i, i + 1, (canvas.getWidth() - totalWidthOfRect) / 2 + maxTextSize / 2 + i * maxTextSize, 720, paint);
        }


        paint.setColor(Color.WHITE);
        roundRectMargin = 10;
        // The second panel is 12/16 of the width plus margin, rows 780 to 950, and holds the test
        // name.
        rect = new RectF((canvas.getWidth() - (12 * canvas.getWidth()) / 16 - roundRectMargin) / 2, 780, (canvas.getWidth() + (12 * canvas.getWidth()) / 16 + roundRectMargin) / 2, 950);

        canvas.drawRoundRect(rect, 20, 20, paint);


        paint.setColor(Color.BLACK);
        paint.setTextSize(25);

        displayTestName(testName, canvas, paint, 20);

        paint.setTextSize(20);
        paint.setColor(Color.WHITE);
        float copyrightTextSize = paint.measureText("\u00a9 Acme Care");
        float bargWidthOffset = 6;
        // Each footer pill is the label's measured width plus 6 pixels on each side and 25 pixels
        // tall, with the label baseline 5 pixels above its bottom.
        rect = new RectF((canvas.getWidth() - copyrightTextSize) / 2 - bargWidthOffset, 980, (canvas.getWidth() + copyrightTextSize) / 2 + bargWidthOffset, 1005);

        canvas.drawRoundRect(rect, 10, 10, paint);


        paint.setColor(Color.BLACK);

        canvas.drawText("\u00a9 Acme Care", canvas.getWidth() / 2, 1000, paint);
        paint.setColor(Color.WHITE);


        float urlTextSize = paint.measureText("portal.example");
        rect = new RectF((canvas.getWidth() - urlTextSize) / 2 - bargWidthOffset, 1010, (canvas.getWidth() + urlTextSize) / 2 + bargWidthOffset, 1035);
        canvas.drawRoundRect(rect, 10, 10, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText("portal.example", canvas.getWidth() / 2, 1030, paint);

        return combined;

    }

    /**
     * Wraps words greedily by measured width. A word joins the current line while the running sum
     * of word widths stays within 250 pixels; the word that exceeds it starts a new line. Lines
     * keep a trailing space, which centring counts in the width.
     */
    private static void displayTestName(String testName, Canvas canvas, Paint paint, int noOfCharsInALine) {
        String[] split = testName.split(" ");

        ArrayList<String> list = new ArrayList<String>();
        String txt = "";

        float totalWidth = 0;
        for(int i=0;i<split.length;i++) {
            totalWidth = totalWidth + paint.measureText(split[i]);
            if(totalWidth <= 250) { //text view width
                txt += split[i] + " ";
            } else {
                // start a new line once the width exceeds 250 pixels
                list.add(txt);
                txt = split[i] + " ";
                totalWidth = 0;
            }
        }

        list.add(txt);

        // The block moves up 10 pixels per extra line, and lines are 30 apart: three lines get
        // baselines 851, 881 and 911.
        int heightAdjustment=865-(list.size()-1)*10;
        for(String textValue:list){
            canvas.drawText(textValue, canvas.getWidth() / 2, heightAdjustment+6, paint);
            heightAdjustment+=30;
        }

    }


    /**
     * Ceiling division of the name length by the line length, treating a zero line length as 1: 45
     * characters at 20 per line give 2 remainder 5, so 3 lines.
     */
    private static int getNoOfLines(String testName, int noOfCharsInALine) {
        int noOfLines = testName.length() / (noOfCharsInALine== 0 ? 1 : noOfCharsInALine);
        if (testName.length() % (noOfCharsInALine != 0 ? noOfCharsInALine : 1) != 0) {
            noOfLines = noOfLines + 1;
        }
        System.out.println(testName+" & "+noOfCharsInALine+" > "+noOfLines);
        return noOfLines;
    }

    /**
     * A null or empty byte array returns null, and BitmapFactory also returns null for bytes it
     * cannot decode.
     */
    private static Bitmap getOverly(String receiptTemplate) throws IOException {
        byte[] bytes = UtilsIPRD.getbytesFromFile(receiptTemplate);
        Bitmap bitmap=null;
        if (bytes != null && bytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); //Create Bitmap object out of the image file
        }
        return bitmap;

    }


}
