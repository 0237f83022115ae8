package scanclient.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;

/**
 * Helpers of the client components' user interfaces.
 */
public class GUtil {

    private GUtil() {
    }

    /**
     * True when the host of the URL (or the text itself, when it has no scheme) is this machine:
     * a loopback or wildcard address, or an address of one of its network interfaces. A host
     * that cannot be resolved is not local.
     */
    public static boolean isAddressLocal(String url) {
        try {
            String host = url.contains("://") ? URI.create(url.trim()).getHost() : url.trim();
            if (host == null || host.isEmpty()) {
                return false;
            }
            InetAddress addr = InetAddress.getByName(host);
            return addr.isLoopbackAddress() || addr.isAnyLocalAddress() || NetworkInterface.getByInetAddress(addr) != null;
        } catch (Exception ex) {
            return false;
        }
    }
}
