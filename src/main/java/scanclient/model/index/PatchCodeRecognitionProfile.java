package scanclient.model.index;

/**
 * Recognition of patch codes (separator sheets) of the profile's types.
 */
public class PatchCodeRecognitionProfile extends RecognitionProfile {

    private static final long serialVersionUID = 1L;
}
