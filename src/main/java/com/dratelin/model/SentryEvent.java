/*
 * Models an error report whose fields Gson turns into Sentry event JSON, with SerializedName
 * supplying the event_id and request keys and the lowercase level names. Instances are made only
 * through Builder. Its constructor fills the id, timestamp, ERROR level, culprit and default tags
 * drawn from the SDK properties, app state, device and cache. Message, exceptions, context and
 * level are then set by chained calls, and build checks the required fields. fromException wraps a
 * Throwable's class, message, top frame and stack into a SentryException and builds the event
 * around it.
 */
package com.dratelin.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dratelin.ApplicationLifecycleListener;
import com.dratelin.MNManager;
import com.dratelin.cache.CacheManager;
import com.dratelin.constants.PropertiesConstants;
import com.dratelin.utils.DateUtils;
import com.dratelin.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class SentryEvent {
    private static final String TAG_DEVICE_MODEL = "device_model";
    private static final String TAG_SDK_COMMIT = "sdk_commit";
    private static final String TAG_SDK_TESTING = "sdk_testing";
    private static final String TAG_SDK_VERSION = "sdk_version";
    private static final String TAG_USER = "sentry:user";
    private static final String TAG_APP_KEY = "app_key";
    private static final String TAG_APP_STATE = "app_state";
    private static final String TAG_LEVEL = "level";
    private static final String TAG_OS_VERSION = "os_version";
    private static final String TAG_SDK_BUILD = "sdk_build";
    private static final String TAG_SDK_ENVIRONMENT = "sdk_environment";
    private static final String TAG_SDK_NAME = "sdk_name";


    @SerializedName("event_id")
    private String id;
    private String culprit;
    private String timestamp;
    private Level level;

    /**
     * Gson writes each constant through its SerializedName, so ERROR appears as "error" in the
     * JSON.
     */
    public enum Level {
        @SerializedName("fatal")
        FATAL,
        @SerializedName("error")
        ERROR,
        @SerializedName("warning")
        WARNING,
        @SerializedName("info")
        INFO,
        @SerializedName("debug")
        DEBUG
    }

    private String message;
    /**
     * Stays "java" on every built event, since Builder has no setter for it.
     */
    private String platform = "java";
    private List<SentryException> exception;


    //Key, value pairs where the value is always a string.
    private Map<String, String> tags;


    @SerializedName("request")
    private SentryContext sentryContext;

    private SentryEvent(Builder builder) {
        this.id = builder.id;
        this.level = builder.level;
        this.culprit = builder.culprit;
        this.timestamp = builder.timestamp;
        this.message = builder.message;
        this.tags = builder.tags;
        this.exception = builder.exception;
        this.sentryContext = builder.sentryContext;
    }

    /**
     * Create a SentryEvent from an exception.
     *
     * @param context   Context
     * @param message   String
     * @param exception The exception to generate the SentryEvent from
     * @return SentryEvent null if can't create SentryEvent, else SentryEvent
     */
    public static SentryEvent fromException(Context context, String message, Throwable exception) {
        // Stays null when the exception is non-null but its stack trace array is null; that is the
        // only case that returns null.
        SentryEvent event = null;
        if (exception != null) {
            StackTraceElement[] stackTraceElements = exception.getStackTrace();

            if (stackTraceElements != null) {
                // Exception contains stack elements we can use to help create a SentryEvent.
                SentryException sentryException = new SentryException(
                        exception.getClass().getName(),
                        exception.getMessage(),
                        getModule(stackTraceElements),
                        stackTraceElements);

                // Appends the exception's message after a CRLF, e.g. "Upload failed" with an
                // exception whose message is "timeout" gives "Upload failed\r\ntimeout". A null
                // message on either side shows as the text "null".
                message += "\r\n" + exception.getMessage();

                event = new Builder(context)
                        .exception(sentryException)
                        .message(message)
                        .build();
            }
        } else {
            // A null Throwable still yields an event, with a fixed message and no exception entry.
            event = new Builder(context)
                    .message("Unknown Exception: Null exception passed to Sentry.")
                    .build();
        }
        return event;
    }

    /**
     * Get a string representation of the exception's stack.
     *
     * @param stackTraceElements Stack elements from the exception
     * @return a string representation
     */
    private static String getModule(StackTraceElement[] stackTraceElements) {
        // Builds "Class.method(File:line)" from the top frame, e.g. "com.x.Foo.bar(Foo.java:42)".
        // The parenthesised part is dropped when the file name is null or empty, and ":line" is
        // dropped when the line number is negative, as it is for unknown or native frames.
        StringBuilder builder = new StringBuilder();
        try {

            // An empty array makes this index throw; the catch below then leaves the module as an
            // empty string.
            if (stackTraceElements[0] != null) {
                builder.append(stackTraceElements[0].getClassName()).append(".").append(stackTraceElements[0].getMethodName());
                if (stackTraceElements[0].getFileName() != null && !stackTraceElements[0].getFileName().isEmpty()) {
                    builder.append("(").append(stackTraceElements[0].getFileName());

                    if (stackTraceElements[0].getLineNumber() >= 0) {
                        builder.append(":").append(stackTraceElements[0].getLineNumber());
                    }
                    builder.append(")");
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return builder.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCulprit() {
        return culprit;
    }

    public void setCulprit(String culprit) {
        this.culprit = culprit;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public List<SentryException> getException() {
        return exception;
    }

    public void setException(List<SentryException> exception) {
        this.exception = exception;
    }


    public SentryContext getSentryContext() {
        return sentryContext;
    }

    public void setSentryContext(SentryContext sentryContext) {
        this.sentryContext = sentryContext;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    /**
     * One entry of the event's exception list. Gson serialises its private fields directly, so
     * their names are the JSON keys.
     */
    private static class SentryException {
        private String type;
        private String value;
        private String module;
        private SentryStacktraceInterface stacktrace;

        public SentryException(String type, String value, String module, StackTraceElement[] stackTraceElements) {
            this.type = type;
            this.value = value;
            this.module = module;
            this.stacktrace = new SentryStacktraceInterface(stackTraceElements);
        }


    }

    /**
     * Collects the event fields. Each setter returns the builder for chaining, and build copies
     * the fields into a new SentryEvent.
     */
    public static class Builder {
        private String id;
        private Level level;
        private String culprit;
        private String timestamp;
        private String message;
        private List<SentryException> exception;
        private Map<String, String> tags;
        private SentryContext sentryContext;

        /**
         * Set the default fields of the event; message, exception and context are left unset.
         *
         * @param context Context
         */
        public Builder(Context context) {
            this.culprit = context.getPackageName();  // location up to this package
            // A random UUID is 36 characters including four hyphens; removing them leaves the 32
            // hex characters that id() also requires.
            this.id = UUID.randomUUID().toString().replace("-", "");
            this.level = Level.ERROR;
            this.timestamp = DateUtils.getTimestampISODateGMTSecondsResultion(new Date());
            // Tags are filled last. overwriteTags replaces the whole map, dropping every default
            // tag rather than merging with them.
            setDefaultTags(context);
        }

        public Builder id(String id) {
            if (id == null) {
                throw new IllegalArgumentException("Id cannot be null");
            }

            if (id.length() != 32) {
                throw new IllegalArgumentException("Id must be 32 characters long");
            }

            this.id = id;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            // Messages over 1000 characters are cut to their first 999, e.g. a 1500-character
            // message keeps characters 0 to 998. A message of exactly 1000 characters is kept
            // whole.
            if (this.message != null && this.message.length() > 1000) {
                this.message = this.message.substring(0, 999);
            }
            return this;
        }

        public Builder overwriteTags(Map<String, String> tags) {
            this.tags = tags;
            return this;
        }

        private void setDefaultTags(Context context) {

            // Missing keys give null values, so app_key may be null, while the environment falls
            // back to "production".
            Properties properties = Utils.readProperties(context);

            String app_key = properties.getProperty(PropertiesConstants.PROPERTIES_APP_KEY);
            String app_state = ApplicationLifecycleListener.getInstance().isAppInBackground() ? "background" : "foreground";
            String device_model = Utils.getDeviceModel();
            String os_version = Utils.getAndroidVersion();
            String sdk_environment = properties.getProperty(PropertiesConstants.PROPERTIES_ENVIRONMENT, PropertiesConstants.ENVIRONMENT_PRODUCTION);
            String sdk_name = MNManager.SDK_NAME;
            // sdk_testing is never changed, so this tag is always the string "false".
            boolean sdk_testing = false;
            String sdk_version = MNManager.SDK_VERSION;
            // Calls getidFA twice, once to test and once to read. The tag becomes "id:" followed
            // by the id, or "id:Unable to retrieve" when the first call returns null.
            String user = "id:" + (CacheManager.getidFA(context) != null ? CacheManager.getidFA(context).getId() : "Unable to retrieve");

            Map<String, String> dataTags = new HashMap<>();
            dataTags.put(TAG_APP_KEY, app_key);
            dataTags.put(TAG_APP_STATE, app_state);
            dataTags.put(TAG_DEVICE_MODEL, device_model);
            dataTags.put(TAG_OS_VERSION, os_version);
            dataTags.put(TAG_SDK_ENVIRONMENT, sdk_environment);
            dataTags.put(TAG_SDK_NAME, sdk_name);
            dataTags.put(TAG_SDK_TESTING, String.valueOf(sdk_testing));
            dataTags.put(TAG_SDK_VERSION, sdk_version);
            dataTags.put(TAG_USER, user);
            this.tags = dataTags;
        }

        public Builder exception(SentryException exception) {
            // The list is created on first use, so an event built without calling exception has a
            // null list, and Gson leaves the field out.
            if (this.exception == null) {
                this.exception = new ArrayList<>();
            }

            this.exception.add(exception);
            return this;
        }

        public Builder context(String data, String url) {
            this.sentryContext = new SentryContext(data, url);
            return this;
        }

        public Builder level(Level level) {
            this.level = level;
            return this;
        }

        /**
         * The constructor sets an id and id() rejects null, so the id check cannot fail here. The
         * message check fails unless message was called with a non-null value; fromException
         * always supplies one.
         */
        public SentryEvent build() {
            if (this.id == null) {
                throw new IllegalArgumentException("Must build Sentry event with event_id");
            }

            if (this.message == null) {
                throw new IllegalArgumentException("Must build Sentry event with message");
            }

            if (this.timestamp == null) {
                throw new IllegalArgumentException("Must build Sentry event with timestamp");
            }

            return new SentryEvent(this);
        }
    }

    /**
     * Request details, serialised as the event's "request" object. method is always "POST", since
     * no constructor or setter changes it.
     */
    private static class SentryContext {
        private String method = "POST";
        private String data;
        private String url;

        public SentryContext(String data, String url) {
            this.data = data;
            this.url = url;
        }

    }
}
