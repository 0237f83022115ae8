package scanclient.model;

import java.io.Serializable;

/**
 * Settings of the barcode reader that a job script hands over for the pages of a batch.
 */
public class BarcodeReaderConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;
}
