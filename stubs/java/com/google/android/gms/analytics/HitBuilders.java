// Stand-in for Google Analytics v4 (play-services-analytics), which no registry here serves.
// Each builder collects what was set on it and build() returns it as a Map<String, String>,
// the form Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    /** Common part of the builders: the hit type and the values set so far. */
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new LinkedHashMap<>();

        protected HitBuilder(String hitType) {
            params.put("hitType", hitType);
        }

        @SuppressWarnings("unchecked")
        protected T set(String key, String value) {
            params.put(key, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(params);
        }
    }

    /** A screen view under the tracker's current screen name (older name of ScreenViewBuilder). */
    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }

        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            return set("dimension" + index, dimension);
        }

        public ScreenViewBuilder setCustomMetric(int index, float metric) {
            return set("metric" + index, String.valueOf(metric));
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder setValue(long value) {
            return set("value", Long.toString(value));
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            return set("category", category);
        }

        public TimingBuilder setVariable(String variable) {
            return set("variable", variable);
        }

        public TimingBuilder setLabel(String label) {
            return set("label", label);
        }

        public TimingBuilder setValue(long value) {
            return set("value", Long.toString(value));
        }
    }
}
