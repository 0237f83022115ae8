package com.miriria.tc.model.object;

import java.io.Serializable;

/**
 * The OCR settings of an export to searchable PDF; the engine's kind is the subclass.
 */
public abstract class OcrConfig implements Serializable {
}
