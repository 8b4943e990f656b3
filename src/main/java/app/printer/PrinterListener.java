package app.printer;

import app.printer2.PrinterDefs;
import app.printer2.PrinterService;

/**
 * Printer listener
 *
 */
public interface PrinterListener
{
    /**
     * onPacket
     * @param packet Packet
     */
    void onPacket(Packet packet);
    /**
     * onData
     * @param data byte[]
     * @param offset int
     * @param count int
     * @return boolean
     */
    boolean onData(byte[] data, int offset, int count);

    /**
     * getName
     * @return String
     */
    String getName();

    /**
     * onStatus
     * @param status ConnectionState
     */
    void onStatus(PrinterService.ConnectionState status);

    /**
     * onReset
     */
    void onReset();

    /**
     * isSupported
     * @param param PrinterParam
     * @return boolean
     */
    boolean isSupported(PrinterDefs.PrinterParam param);

    /**
     * onReaderEvent
     * @param listener Listener
     */
    void onReaderEvent(PacketReader.Listener listener);

    /**
     * ProgressCallback
     */
    interface ProgressCallback
    {
        /**
         * onProgress
         * @param total int
         */
        void onProgress(int total);

        /**
         * onConfirm
         * @param logined boolean
         * @return boolean
         */
        boolean onConfirm(boolean logined);
    }

    /**
     * StateCallback
     */
    interface StateCallback {
        /**
         * onStateChanged
         * @param printing boolean
         */
        void onStateChanged(boolean printing);
    }
}
