package scanclient.tc.model;

/**
 * Where the JAXB classes of the batch XML are.
 */
public class JaxbConst {

    public static final String JAXB_PACKAGE = "scanclient.tc.model.generated";

    private JaxbConst() {
    }
}
