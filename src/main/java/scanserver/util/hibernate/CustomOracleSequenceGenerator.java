/*
 * Names each sequence after its entity's target table plus a _seq suffix, so table Scan uses
 * Scan_seq, then defers to the standard sequence generator.
 */
package scanserver.util.hibernate;

import java.util.Properties;

import org.hibernate.MappingException;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

public class CustomOracleSequenceGenerator extends SequenceStyleGenerator {

    @Override
    public void configure(Type type, Properties params,
            ServiceRegistry serviceRegistry) throws MappingException {

        //Sequence name is the target table name with a _seq suffix
        params.setProperty(SequenceStyleGenerator.SEQUENCE_PARAM, params.getProperty("target_table") + "_seq");
        // The name has to be set before this call because configure reads it here, and any
        // sequence name configured elsewhere is overwritten.
        super.configure(type, params, serviceRegistry);
    }
}
