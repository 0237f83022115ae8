package scanclient.model.index;

/**
 * Recognition of barcodes of the profile's types.
 */
public class BarcodeRecognitionProfile extends RecognitionProfile {

    private static final long serialVersionUID = 1L;
}
