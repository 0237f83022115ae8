package scanserver.model;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import scanclient.util.EncryptUtils;

/**
 * An entity whose state a subclass writes into one byte array, stored encrypted (EncryptUtils) in
 * the column data.
 */
public abstract class EncryptedEntity implements Serializable {
    private long id;

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    /**
     * The state as bytes, in clear.
     */
    protected abstract byte[] getDataIntern();

    /**
     * Restores the state from the bytes getDataIntern gave.
     */
    protected abstract void setDataIntern(byte[] data);

    private byte[] getData() {
        String clear = Base64.getEncoder().encodeToString(getDataIntern());
        return EncryptUtils.encryptString(clear).getBytes(StandardCharsets.UTF_8);
    }

    private void setData(byte[] data) {
        String clear = EncryptUtils.decryptString(new String(data, StandardCharsets.UTF_8));
        setDataIntern(Base64.getDecoder().decode(clear));
    }
}
