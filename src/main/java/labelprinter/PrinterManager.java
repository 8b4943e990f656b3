package labelprinter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;

import app.printer2.BluetoothPrinter;
import app.printer2.PrinterService;
import app.util.BaseApplication;
import app.util.Logger;
import barcode.BarcodeResult;
import barcode.BaseWriter;
import barcode.OneDimensionalWriter;
import barcode.QrCodeWriter;

/**
 * Opens a paired label printer through the printer SDK, draws a label into a bitmap in
 * millimetres, and prints it. Positions and sizes are in mm; the label is drawn at the printer's
 * DPI.
 */
public class PrinterManager {

    public static final class Factory {
        public static PrinterManager create() {
            // The cast throws ClassCastException if the SDK's printer is not a BluetoothPrinter.
            BluetoothPrinter printer = (BluetoothPrinter) PrinterService.PrinterUtils.getPrinter();
            printer.init(BaseApplication.getContext(), null);
            return new PrinterManager(printer);
        }
    }

    private static final Logger log = Logger.get("LabelPrinter");

    /** How long commitJob waits for the print's final status. */
    private static final long PRINT_TIMEOUT = 60000L;

    private final BluetoothPrinter printer;
    /**
     * Copies and orientation go into the print bundle at commitJob.
     */
    private int copies = 1;
    private int orientation = 0;
    private int alignment = 0;
    /**
     * label and canvas stay null until startJob; the draw methods check canvas and return silently
     * while it is null.
     */
    private Bitmap label = null;
    private Canvas canvas = null;
    private float dotsPerMm = 0;

    private final Object printLock = new Object();
    /**
     * Final status of the current print, written by the SDK's listener and read by commitJob, both
     * under printLock.
     */
    private PrinterService.CopyStatus printResult = null;

    protected PrinterManager(BluetoothPrinter printer) {
        this.printer = printer;
    }

    /**
     * True when a printer matching name is connected, or when the paired printer matching it (the
     * default printer, below, for an empty name) connects.
     */
    public boolean openPrinter(String name) {
        // An existing connection is reused when no name is given or the connected device's name
        // matches, which avoids a reconnect.
        if (getStatus().isConnected() && (TextUtils.isEmpty(name)
                || PrinterService.PrinterUtils.matches(getPrinterName(), name))) {
            return true;
        }
        PrinterService.PrinterAddress address = TextUtils.isEmpty(name)
                ? getDefaultPrinter()
                : PrinterService.PrinterUtils.findFirstDevice(name);
        // Null when no USB or paired device fits; the call then fails without touching the current
        // connection.
        if (address == null) {
            log.warn("No paired printer matches \"" + name + "\"");
            return false;
        }
        return printer.connectAndWait(address);
    }

    /**
     * An attached USB printer that the SDK's USB monitor accepts, else the default paired printer:
     * the SDK itself turns to a USB printer once one is attached.
     */
    private static PrinterService.PrinterAddress getDefaultPrinter() {
        // An accepted USB device takes precedence over the paired default.
        UsbDevice usbDevice = BluetoothPrinter.getUsbMonitor().findAnyDevice();
        return usbDevice != null ? new PrinterService.PrinterAddress(usbDevice)
                : PrinterService.PrinterUtils.getDefaultPrinter();
    }

    public PrinterService.ConnectionState getStatus() {
        return printer.getState();
    }

    public String getPrinterName() {
        return getStatus().isConnected() ? printer.getConnectedInfo().deviceName : null;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    /** Starts a white label of the given size; orientation is the print direction in degrees. */
    public void startJob(double widthMm, double heightMm, int orientation) {
        // Example: a 203 DPI printer gives 203 / 25.4 ≈ 7.99 dots per mm, so a 50 mm label is
        // round(399.6) = 400 dots wide. This must follow a successful openPrinter, because the DPI
        // comes from the connected printer.
        this.dotsPerMm = printer.getConnectedInfo().deviceDPI / 25.4f;
        this.orientation = orientation;
        // A size that rounds to 0 dots makes createBitmap throw IllegalArgumentException.
        this.label = Bitmap.createBitmap(toDots(widthMm), toDots(heightMm), Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap is fully transparent, so this fill gives undrawn areas a defined
        // white.
        this.label.eraseColor(Color.WHITE);
        this.canvas = new Canvas(this.label);
    }

    /** 0 left, 1 centre, 2 right; applies to the items drawn after it. */
    public void setItemHorizontalAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Draws text in the box at (x, y) of the given width and height, with the font height in mm and
     * a Typeface style (bold 1, italic 2). Text wider than the box is narrowed to fit it.
     */
    public void drawText(String text, double x, double y, double width, double height, double fontHeight, int style) {
        if (canvas == null || TextUtils.isEmpty(text)) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // Masking with BOLD_ITALIC (3) keeps only the bold and italic bits and drops any others in
        // style.
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, style & Typeface.BOLD_ITALIC));
        paint.setTextSize(toDots(fontHeight));
        float boxWidth = toDots(width);
        float textWidth = paint.measureText(text);
        if (textWidth > boxWidth) {
            // Text is only ever narrowed, never widened: text measuring 300 dots in a 240-dot box
            // gets scale 0.8 and then counts as 240 wide.
            paint.setTextScaleX(boxWidth / textWidth);
            textWidth = boxWidth;
        }
        // Centred example: a 200-dot line in a 240-dot box starts 20 dots right of x, and right
        // alignment starts it 40 dots in; any other alignment value draws it flush left.
        float left = toDots(x) + (alignment == 1 ? (boxWidth - textWidth) / 2 : alignment == 2 ? boxWidth - textWidth : 0);
        // ascent is negative, so subtracting it moves the baseline down. With a 50-dot box, ascent
        // -30 and descent 10, the baseline is at top + (50 - 40) / 2 + 30 = top + 35.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The line is centred vertically in the box.
        float baseline = toDots(y) + (toDots(height) - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent;
        canvas.drawText(text, left, baseline, paint);
    }

    public void drawBoldText(String text, double x, double y, double width, double height, double fontHeight, int style) {
        // OR adds bold to whatever style is given; a style that is already bold is unchanged.
        drawText(text, x, y, width, height, fontHeight, style | Typeface.BOLD);
    }

    /** Draws a QR code of text into the square at (x, y). */
    public void draw2DQRCode(String text, double x, double y, double size) {
        // Both sides get the same dot count, and drawMatrix then scales the matrix into the
        // square.
        BarcodeResult result = new QrCodeWriter(new HashMap<String, Object>()).encode(text, toDots(size), toDots(size));
        drawMatrix(result, x, y, size, size);
    }

    /**
     * Draws a linear barcode of text in the box at (x, y), its text under the bars with the given
     * height. The type picks no symbology: the writer's default, Code 128, is used.
     */
    public void draw1DBarcode(String text, int type, double x, double y, double width, double height, double textHeight) {
        BarcodeResult result = new OneDimensionalWriter(null, new HashMap<String, Object>()).encode(text, toDots(width), toDots(height));
        // The bars get the box height minus the text strip beneath them.
        drawMatrix(result, x, y, width, height - textHeight);
        int previous = alignment;
        // The caption is always centred, and the caller's alignment is restored afterwards so
        // later items keep it.
        alignment = 1;
        drawText(text, x, y + height - textHeight, width, textHeight, textHeight, 0);
        alignment = previous;
    }

    private void drawMatrix(BarcodeResult result, double x, double y, double width, double height) {
        // When the writer produced no matrix, nothing is drawn and no error is reported.
        if (canvas == null || result.matrix == null) {
            return;
        }
        Bitmap bitmap = BaseWriter.toBitmap(result.matrix);
        Rect box = new Rect(toDots(x), toDots(y), toDots(x + width), toDots(y + height));
        // A null source rectangle scales the whole bitmap to fill the box, so the code stretches
        // to the requested size.
        canvas.drawBitmap(bitmap, null, box, null);
    }

    /** Prints the label and waits for the print's final status; true only on success. */
    public boolean commitJob() {
        if (label == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("PRINT_COPIES", copies);
        bundle.putInt("PRINT_DIRECTION", orientation);
        // Clearing the result under the lock before printing stops a status left over from an
        // earlier job from ending this wait.
        synchronized (printLock) {
            printResult = null;
        }
        if (!printer.printBitmap(label, bundle, new PrinterService.StatusListener() {
            @Override
            public void onStatus(PrinterService.CopyStatus status, Object obj) {
                // Start and Info are progress reports; only some other status ends the wait.
                if (status == PrinterService.CopyStatus.Start || status == PrinterService.CopyStatus.Info) {
                    return;
                }
                synchronized (printLock) {
                    printResult = status;
                    printLock.notifyAll();
                }
            }
        })) {
            // When the SDK refuses the job no status will come, so this returns at once instead of
            // waiting out the timeout.
            return false;
        }
        // uptimeMillis is monotonic, so a change to the wall clock cannot shorten or extend the 60
        // s limit.
        long deadline = SystemClock.uptimeMillis() + PRINT_TIMEOUT;
        synchronized (printLock) {
            while (printResult == null && SystemClock.uptimeMillis() < deadline) {
                try {
                    // The 100 ms bound rechecks the deadline even when no notify comes, and a
                    // status that arrived before the loop began is caught by the null test.
                    printLock.wait(100);
                } catch (InterruptedException e) {
                    // When wait throws InterruptedException it has already cleared the thread's
                    // interrupt flag; the method reports failure.
                    return false;
                }
            }
            log.info("Print finished: " + printResult);
            // After a timeout printResult is still null, which also yields false.
            return printResult == PrinterService.CopyStatus.Success;
        }
    }

    public void closePrinter() {
        printer.disconnect();
    }

    public void quit() {
        printer.quit();
    }

    private int toDots(double mm) {
        // Rounds to the nearest dot: 1 mm at 7.99 dots per mm gives 8.
        return (int) Math.round(mm * dotsPerMm);
    }
}
