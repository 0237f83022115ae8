package com.miriria.tc.model.object;

/**
 * The engines a recognition profile runs on.
 */
public enum RecognitionEngine {
    DEFAULT_BARCODE_READER
}
