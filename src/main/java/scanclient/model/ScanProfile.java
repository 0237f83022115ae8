package scanclient.model;

/**
 * A scan profile of the desktop client: the image operations applied to scanned pages.
 */
public class ScanProfile {
}
