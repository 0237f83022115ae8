package com.miriria.tc.model.object;

/**
 * Kinds of codes the recognition finds on pages: barcode symbologies and the patch codes used as
 * separator sheets.
 */
public enum BarcodeType {
    CODE_39, CODE_128, EAN_13, EAN_8, UPC_A, INTERLEAVED_2_OF_5, QR_CODE, DATA_MATRIX, PDF_417,
    PATCH_1, PATCH_2, PATCH_3, PATCH_4, PATCH_6, PATCH_T;

    public boolean isPatch() {
        return name().startsWith("PATCH_");
    }
}
