/*
 * Pairs a preference key with a default value, plus an optional numeric range or list of options,
 * and reads the stored value back in the type family of that default.
 */
package com.priroren.zdownload.setting;

public class PrefItem<T> {
    String key;
    T value;
    double minValue;
    double maxValue;
    String[] options;

    public PrefItem(String key, T value) {
        this.key = key;
        this.value = value;
    }
    public PrefItem(String key, T value, double minValue, double maxValue) {
        this.key = key;
        this.value = value;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
    public PrefItem(String key, T value, String[] options) {
        this.key = key;
        this.value = value;
        this.options = options;
    }

    public String[] getOptions() {
        return options;
    }

    public String getKey() {
        return key;
    }

    /**
     * Picks the AppSettings getter from the default's runtime class: Integer and Long come back as
     * Long, Float and Double as Float, Boolean from a long stored as 1 or 0, and String as is.
     * Example: a key with default true and a stored 0 gives false. Any other class, or any
     * exception such as one from a null default, returns the default unchanged.
     */
    public T getValue() {
        try {
            Class cls = value.getClass();
            if (cls.isAssignableFrom(Integer.class) || cls.isAssignableFrom(Long.class)) {

                long longValue = AppSettings.getLongPref(key, ((Number)value).longValue());
                return (T)new Long(longValue);

            } else if (cls.isAssignableFrom(Float.class) || cls.isAssignableFrom(Double.class)) {

                float longValue = AppSettings.getFloatPref(key, ((Number)value).floatValue());
                return (T)new Float(longValue);

            } else if (cls.isAssignableFrom(Boolean.class)) {
                long longValue = AppSettings.getLongPref(key, ((Boolean)value) ? 1L : 0L);
                return (T)new Boolean(longValue != 0);

            } else if (cls.isAssignableFrom(String.class)) {
                String str = AppSettings.getStringPref(key, (String)value);
                return (T)str;
            }

        } catch (Exception e) {

        }

        return value;
    }
}
