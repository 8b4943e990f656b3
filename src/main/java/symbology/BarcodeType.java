/*
 * Symbology tags carried in BaseWriter.Request; reordering the constants changes their ordinal
 * values.
 */
package symbology;

public enum BarcodeType {
    CODE_128,
    CODE_39,
    CODE_93,
    CODABAR,
    ITF,
    EAN_13,
    EAN_8,
    UPC_A,
    UPC_E,
    QR_CODE,
    ISBN,
    ECODE_39,
    ITF_14,
    CHINA_POST,
    MATRIX_25,
    INDUSTRIAL_25
}
