/*
 * Groups the JSON payload shapes exchanged with the INFUSE system as nested classes with public
 * fields. Most fields map to capitalised wire names through Genson's JsonProperty, while State and
 * Token also carry Gson SerializedName names. DocumentWithState extends FileArrived, so an
 * incoming document carries the token and the four URLs plus a state, which isValidStatus screens.
 * Feedback pairs a message with a Level and a done flag, and the Button tree nests scanner,
 * barcode, feedback-loop, output and destination settings.
 */
package com.miriria.importd.infuse.models;

import com.google.gson.annotations.SerializedName;
import com.owlike.genson.annotation.JsonProperty;

import java.util.List;

public class DTOs {

    public static class PluginCredential {
        @JsonProperty("OrgId")
        public String orgId;
        @JsonProperty("PluginKey")
        public String pluginKey;

        /**
         * Both values are stored as given, with no null check.
         */
        public PluginCredential(final String orgId, final String pluginKey) {
            this.orgId = orgId;
            this.pluginKey = pluginKey;
        }
    }

    public static class FileArrived {
        @JsonProperty("Token")
        public String token;

        @JsonProperty("Url")
        public String url;
        @JsonProperty("UrlInternalConnect")
        public String urlInternalConnect;
        @JsonProperty("INfuseUrl")
        public String infuseUrl;
        @JsonProperty("INfuseUrlInternalConnect")
        public String infuseUrlInternalConnect;

        @Override
        public String toString() {
            // Leaves the token out of the text and prints only the four URLs, one per line.
            return "FileArrived: { " +
                    "\nurl: " + url +
                    "\nurlInternalConnect: " + urlInternalConnect +
                    "\ninfuseUrl: " + infuseUrl +
                    "\ninfuseUrlInternalConnect: " + infuseUrlInternalConnect +
                    "\n}";
        }
    }

    /**
     * Document state sent by the INFUSE system.
     */
    public static class DocumentWithState extends FileArrived {
        /**
         * Carries both Genson and Gson names for the wire key State, while the inherited fields
         * carry only the Genson ones.
         */
        @JsonProperty("State")
        @SerializedName("State")
        public String state;

        @Override
        public String toString() {
            return "DocumentWithState: { " +
                    "\nstate: " + state +
                    "\nurl: " + url +
                    "\nurlInternalConnect: " + urlInternalConnect +
                    "\ninfuseUrl: " + infuseUrl +
                    "\ninfuseUrlInternalConnect: " + infuseUrlInternalConnect +
                    "\n}";
        }

        /**
         * Accepts only the exact lowercase strings arrived and arriving; state must be non-null,
         * since a null state throws NullPointerException here.
         */
        public boolean isValidStatus() {
            return this.state.equals("arrived") || this.state.equals("arriving");
        }
    }

    /**
     * Body of a health-check POST; PostHealthCheckServlet only checks that token is present and
     * not blank.
     */
    public static class HealthCheckRequest {
        @JsonProperty("Token")
        @SerializedName("Token")
        public String token;
    }

    public static class Feedback {

        /**
         * Each constant holds its lowercase wire text, which getLevel returns.
         */
        public enum Level {
            INFO("info"),
            SUCCESS("success"),
            WARNING("warning"),
            ERROR("error");

            private final String level;

            Level(String level) {
                this.level = level;
            }

            public String getLevel() {
                return level;
            }
        }

        @JsonProperty("Message")
        public String message;

        @JsonProperty("Level")
        public Level level;

        @JsonProperty("Done")
        public boolean done;

        public Feedback(final String text, final Level level, final boolean done) {
            this.done = done;
            this.level = level;
            this.message = text;
        }

        @Override
        public String toString() {
            // Level is concatenated through the enum's default toString, so it prints the constant
            // name, not getLevel's text: new Feedback("Saved", Level.SUCCESS, true) gives {
            // "message": "Saved", "level": "SUCCESS", "done": true }.
            return "{ " +
                    "\"message\": \"" + message + "\"" +
                    ", \"level\": \"" + level + "\"" +
                    ", \"done\": " + done +
                    " }";
        }
    }

    /**
     * Unlike the other payloads, its wire names stay in lower camel case.
     */
    public static class DocumentInfo {
        @JsonProperty("documentId")
        public String documentId;
        @JsonProperty("lockedByOther")
        public boolean lockedByOther;
    }

    public static class DestinationService {
        public String name;
        public String description;
        public String url;
    }

    public static class DestinationPlugin {
        public String key;
        public String name;
        public String description;
        public String url;
        public String serviceName;
    }

    public static class Button {
        public String id;
        public String name;
        public Integer number;
        public String image;
        public ScannerSettings scannerSettings;
        public BarcodeSettings barcodeSettings;
        public FeedbackLoop feedbackLoop;
        /**
         * Both lists start as null rather than empty, so a payload without them leaves them null.
         */
        public List<FileOutput> fileOutputs = null;
        public List<Destination> destinations = null;
        public UserData userData;
        public Boolean suppressMetadataFile;
        public String groupName;
    }

    public static class ScannerSettings {
        public Integer dotsPerInch;
        public String scanningSide;
        public Boolean skipBlanks;
        public Integer skipBlanksThreshold;
        public MultifeedDetection multifeedDetection;
        public ColorDropout colorDropout;
        public String adfHandling;
    }

    public static class MultifeedDetection {
        public String sensitivity;
        public String response;
    }

    public static class ColorDropout {
        public String color;
        public Integer aggressiveness;
    }

    /**
     * Declared without static, like the classes below it, so each instance needs an enclosing DTOs
     * instance.
     */
    public class BarcodeSettings {
        public Boolean codabar;

        public Boolean code128;

        public Boolean code3Of9;

        public Boolean ean13;

        public Boolean ean8;

        public Boolean interleaved2Of5;

        public Boolean pdf417;

        public Boolean upcA;

        public Boolean upcE;

        public Boolean qrCode;
    }

    public class FeedbackLoop {
        public Boolean enabled;

        public Integer timeoutInSeconds;

        public String timeoutMessage;
    }

    public class FileOutput {
        public String fileFormat;
        public String colorMode;
    }

    public class Destination {
        public Infuse infuse;
    }

    public class Infuse {
        public String pluginName;
        public Boolean streamImagesWhileScanning;
    }

    public class UserData {
        public String glyphKey;
        public String glyphColor;
    }

}
