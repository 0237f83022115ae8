/*
 * Abstract serializable base that stores a profile's name, recognition engine and barcode types
 * through setters; subclasses such as the patch code profile add no fields of their own.
 */
package scanclient.model.index;

import com.miriria.tc.model.object.BarcodeType;
import com.miriria.tc.model.object.RecognitionEngine;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * What the recognition looks for on a page, and with which engine.
 */
public abstract class RecognitionProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private RecognitionEngine engine;
    /**
     * Starts as an empty set; setTypes stores the caller's set reference in its place without
     * checking it, so null can end up here.
     */
    private Set<BarcodeType> types = new HashSet<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setEngine(RecognitionEngine engine) {
        this.engine = engine;
    }

    public void setTypes(Set<BarcodeType> types) {
        this.types = types;
    }
}
