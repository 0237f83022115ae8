/*
 * Resolves interpolation variables: "ip" gives the local host's address, with an empty string as
 * the fallback passed to Errors.suppress; any other name throws.
 */
package scanserver.config;

import java.net.InetAddress;

import org.apache.commons.configuration2.interpol.Lookup;

import daltetec.util.Errors;

/**
 * smart keys/variables for interpolation
 */
public class DefaultLookup implements Lookup {
    @Override
    public Object lookup(String variable) {
        if (variable.equals("ip")){
            return Errors.suppress().getWithDefault(()-> InetAddress.getLocalHost().getHostAddress(),"");
        }
        throw new RuntimeException("unknown variable: "+variable);
    }
}
