/*
 * Round-trips a WorkerOperationResponse holding a DispatcherException with a cause through
 * ObjUtils' XML form. It checks that the exception's class, message, cause and stack trace come
 * back. Three more tests give each reader, XML, Java serialisation and JSON, data naming a
 * commons-lang MutableBoolean and expect it to be refused with the exception shown.
 */
package scanclient.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.junit.jupiter.api.Test;

import com.thoughtworks.xstream.security.ForbiddenClassException;

import scanserver.dispatcher.DispatcherException;
import scanserver.dispatcher.channel.WorkerOperationResponse;

/**
 * A worker's response travels as XStream XML (Conversation): its error, an exception with a
 * cause, must come back whole. XML, JSON and serialised data naming a class outside the
 * project and the types its data holds are refused.
 */
class ObjUtilsTest {

    @Test
    void workerResponseWithErrorSurvivesXml() throws Exception {
        DispatcherException error = new DispatcherException("OCR failed", new IllegalStateException("engine busy"));
        // The first argument is null; only the error part of the response is checked.
        WorkerOperationResponse resp = new WorkerOperationResponse(null, error);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjUtils.objToXml(resp, bos);
        WorkerOperationResponse back = (WorkerOperationResponse) ObjUtils.objFromXml(new ByteArrayInputStream(bos.toByteArray()));

        assertEquals(DispatcherException.class, back.getError().getClass());
        assertEquals("OCR failed", back.getError().getMessage());
        assertEquals("engine busy", back.getError().getCause().getMessage());
        // A non-empty stack trace shows the trace itself was carried over.
        assertTrue(back.getError().getStackTrace().length > 0);
    }

    @Test
    void xmlNamingOtherLibraryClassIsRefused() {
        // Writing the object succeeds; the refusal happens only on reading.
        String xml = ObjUtils.objToXml(new MutableBoolean(true));
        assertThrows(ForbiddenClassException.class, () -> ObjUtils.objFromXml(xml));
    }

    @Test
    void serialisedOtherLibraryClassIsRefused() {
        String ser = ObjUtils.objToSer(new MutableBoolean(true));
        // objFromSer reports the refused class as an UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> ObjUtils.objFromSer(ser));
    }

    @Test
    void jsonNamingOtherLibraryClassIsRefused() {
        // The @class property names the type the JSON reader would build.
        byte[] json = "{\"@class\":\"org.apache.commons.lang3.mutable.MutableBoolean\",\"value\":true}"
                .getBytes(StandardCharsets.UTF_8);
        assertThrows(IOException.class, () -> ObjUtils.objFromJson(new ByteArrayInputStream(json)));
    }
}
