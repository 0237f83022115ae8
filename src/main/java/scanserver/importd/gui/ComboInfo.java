package scanserver.importd.gui;

/**
 * A combo box entry: an id kept for lookups and a value shown to the user.
 */
public class ComboInfo {

  private final String id;
  private final String value;

  public ComboInfo(String id, String value) {
    this.id = id;
    this.value = value;
  }

  public String getId() {
    return id;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
