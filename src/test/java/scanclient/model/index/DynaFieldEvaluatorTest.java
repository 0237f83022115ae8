/*
 * Builds a batch of two documents, puts a page in the second and gives that document an index
 * class with a Number field. It then evaluates templates for the page with DynaFieldEvaluator,
 * whose variables come from built-ins, the document's field values and a callback. Unknown
 * variables stay in the text.
 */
package scanclient.model.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Page;
import scanclient.model.meta.EntityPropertySetters;

/** Export file names and parameters are expressions evaluated for a node. */
class DynaFieldEvaluatorTest {

    @Test
    void evaluatesBuiltInsFieldsCallbacksAndLeavesUnknownVariables() {
        Batch batch = new Batch();
        Document first = new Document();
        Document second = new Document();
        Page page = new Page();
        batch.add(first);
        batch.add(second);
        second.add(page);
        EntityPropertySetters.setId(batch, 12);
        EntityPropertySetters.setId(second, 34);
        IndexClass ic = new IndexClass("Invoice");
        Field number = new Field("Number");
        ic.getFields().add(number);
        second.setIndexClass(ic);
        second.setFieldValue(number, "A-1");
        // The callback answers only Dest; returning null for any other name leaves ${Nope} as
        // written.
        DynaFieldEvaluator.IEvalCB cb = (node, var, asString) ->
                DynaFieldEvaluator.variableName(var).equals("Dest") ? "out" : null;
        DynaFieldEvaluator dfe = new DynaFieldEvaluator();

        // The year is taken at run time, so the expected text does not depend on the date.
        String year = new SimpleDateFormat("yyyy").format(new Date());
        // Traced: BatchID 12, DocumentIndex 2 for the second document, DocumentID 34, Number A-1,
        // Dest out, and ${Nope} unchanged.
        assertEquals(year + "-Batch12/Document2-34-A-1-out-${Nope}",
                dfe.eval(page, "${CurrentDate:yyyy}-Batch${BatchID}/Document${DocumentIndex}-${DocumentID}"
                        + "-${Number}-${Dest}-${Nope}", cb));
        // a lone variable gives its value as an object, anything else the text itself
        assertEquals(34L, dfe.evalAsObject(page, "${DocumentID}", cb));
        assertEquals("x${DocumentID}", dfe.evalAsObject(page, "x${DocumentID}", cb));
    }
}
