/*
 * The two public methods each open a reader, one on the request body and one on a UTF-8 file, and
 * hand it to the private fromJson. Try-with-resources closes the reader afterwards. Callers cast
 * the returned Object to the class they asked for.
 */
package com.miriria.importd.infuse.servlets;

import com.owlike.genson.Genson;

import java.io.BufferedReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Reads the INFuse JSON (request bodies, downloaded metadata.json) into the DTOs, whose field names
 * come from their JsonProperty annotations. Any read or parse failure gives null.
 */
public class JsonUtils {

    private static final Logger LOG = Logger.getLogger(JsonUtils.class);
    /**
     * One Genson instance, shared by every call.
     */
    private static final Genson genson = new Genson();

    public static Object fromJson(HttpServletRequest request, Class<?> objClass) {
        // Closing this reader ends the body, so the request cannot be read a second time.
        try (BufferedReader reader = request.getReader()) {
            return fromJson(reader, objClass);
        } catch (Exception e) {
            LOG.error("Could not read JSON of " + objClass.getSimpleName() + " from the request", e);
        }
        return null;
    }

    public static Object fromJson(Path path, Class<?> objClass) {
        // Decoded as UTF-8 whatever the platform's default charset is.
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return fromJson(reader, objClass);
        } catch (Exception e) {
            LOG.error("Could not read JSON of " + objClass.getSimpleName() + " from " + path, e);
        }
        return null;
    }

    private static Object fromJson(Reader reader, Class<?> objClass) {
        return genson.deserialize(reader, objClass);
    }
}
