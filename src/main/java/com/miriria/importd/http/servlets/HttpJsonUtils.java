/*
 * Reads a servlet request body into a model object and writes maps, applications and image lists
 * as indented JSON, all through one shared Genson instance.
 */
package com.miriria.importd.http.servlets;

import com.miriria.importd.http.models.Application;
import com.miriria.importd.http.models.Image;
import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.owlike.genson.reflect.VisibilityFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HttpJsonUtils {

    /**
     * Binding goes through fields, private ones included, and ignores getters and setters, so JSON
     * names follow field names.
     */
    private static final Genson genson = new GensonBuilder()
            .useIndentation(true)
            .useMethods(false)
            .useFields(true, VisibilityFilter.PRIVATE)
            .create();

    /**
     * Any exception while reading or parsing is swallowed and null is returned; the reader is
     * closed by the try-with-resources either way.
     */
    public static <T> T fromJson(HttpServletRequest request, Class<?> objClass) {
        try (BufferedReader reader = request.getReader()){
            return fromJson(reader, objClass);
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String serialize(Map<String, Object> map) {
        return genson.serialize(map);
    }

    public static String serialize(Application app) {
        return genson.serialize(app);
    }

    public static String serialize(List<Image> images) {
        return genson.serialize(images);
    }

    private static <T> T fromJson(BufferedReader reader, Class<?> objClass) throws IOException {
        StringBuilder jb = new StringBuilder();
        String line;
        // Lines are joined without separators; JSON treats line breaks between tokens as
        // whitespace, so parsing is unaffected.
        while ((line = reader.readLine()) != null) {
            jb.append(line);
        }
        final String json = jb.toString();

        // The cast to T is unchecked, so the caller's target type must match objClass.
        return (T) genson.deserialize(json, objClass);
    }

}
