package com.miriria.tc.model.object;

import java.util.ArrayList;
import java.util.List;

/**
 * OCR settings for the Nuance engine: engine, languages, and how the language is chosen (fixed,
 * from an expression per document, or detected).
 */
public class NuanceOcrConfig extends OcrConfig {

    public enum NuanceOcrEngine {
        DEFAULT,
        ACCURATE
    }

    public enum NuanceOcrLangMode {
        /** the configured languages */
        SINGLE_LANG,
        /** the language an expression gives for each document */
        SINGLE_LANG_EXPR,
        /** the language the engine detects */
        SINGLE_LANG_AUTO
    }

    /** The languages, with their CSDK language ids. */
    public enum NuanceOcrLanguage {
        LANG_ENG(0, "English"),
        LANG_GER(1, "German"),
        LANG_FRE(2, "French"),
        LANG_DUT(3, "Dutch"),
        LANG_NOR(4, "Norwegian"),
        LANG_SWE(5, "Swedish"),
        LANG_FIN(6, "Finnish"),
        LANG_DAN(7, "Danish"),
        LANG_ICE(8, "Icelandic"),
        LANG_POR(9, "Portuguese"),
        LANG_SPA(10, "Spanish"),
        LANG_CAT(11, "Catalan"),
        LANG_GAL(12, "Galician"),
        LANG_ITA(13, "Italian");

        private final int csdkId;
        private final String displayName;

        NuanceOcrLanguage(int csdkId, String displayName) {
            this.csdkId = csdkId;
            this.displayName = displayName;
        }

        /**
         * The language of a constant name ("LANG_ENG") or display name ("English"), ignoring case;
         * throws IllegalArgumentException for any other text.
         */
        public static NuanceOcrLanguage fromName(String name) {
            for (NuanceOcrLanguage l : values()) {
                if (l.name().equalsIgnoreCase(name) || l.displayName.equalsIgnoreCase(name)) {
                    return l;
                }
            }
            throw new IllegalArgumentException("Unknown OCR language: " + name);
        }
    }

    private NuanceOcrEngine engine = NuanceOcrEngine.DEFAULT;
    private NuanceOcrLangMode mode = NuanceOcrLangMode.SINGLE_LANG;
    private List<NuanceOcrLanguage> languages = new ArrayList<>();
    private String singleLangExpression;

    public NuanceOcrConfig() {
    }

    public NuanceOcrEngine getEngine() {
        return engine;
    }

    public void setEngine(NuanceOcrEngine engine) {
        this.engine = engine;
    }

    public NuanceOcrLangMode getMode() {
        return mode;
    }

    public void setMode(NuanceOcrLangMode mode) {
        this.mode = mode;
    }

    public void setLanguages(List<NuanceOcrLanguage> languages) {
        this.languages = new ArrayList<>(languages);
    }

    public String getSingleLangExpression() {
        return singleLangExpression;
    }

    public int[] getLanguageCsdkIds() {
        return languages.stream().mapToInt(l -> l.csdkId).toArray();
    }

    /**
     * A copy that can be changed without changing this one.
     */
    public NuanceOcrConfig getClone() {
        NuanceOcrConfig c = new NuanceOcrConfig();
        c.engine = engine;
        c.mode = mode;
        c.languages = new ArrayList<>(languages);
        c.singleLangExpression = singleLangExpression;
        return c;
    }
}
