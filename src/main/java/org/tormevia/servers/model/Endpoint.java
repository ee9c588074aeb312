/*
 * Base for request handlers: ApiHandler fills headers and meta, then calls run(scriptPath, body).
 * That call stores the path, parses its query into params and keeps the body, while subclasses
 * override run to do the work and set responseObj. The typed getters look a key up in params first
 * and fall back to the body, converting strings and numbers. When a value is absent, the required
 * variants report it through Utils.error.
 */
package org.tormevia.servers.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public abstract class Endpoint implements Runnable {

    public String scriptPath;

    /**
     * Parsed from the query part of scriptPath, so a query value wins over a body value with the
     * same key.
     */
    public Map<String, String> params = new HashMap<String, String>();

    public Map<String, String> headers = new HashMap<String, String>();

    public Map<String, String> meta = new HashMap<String, String>();

    public Map<String, Object> body = new HashMap<String, Object>();

    /**
     * Result of the request; stays null until a subclass sets it.
     */
    public Get.Response responseObj = null;

    /**
     * Records the request and returns null; subclasses call this first and then produce the
     * response.
     */
    public Get.Response run(String scriptPath, Map<String, Object> body) {
        this.scriptPath = scriptPath;
        params = Request.parseQuery(scriptPath);
        this.body = body;
        return null;
    }

    private Object getParam(String key) {
        Object value = params.get(key);
        if (value == null) {
            value = body.get(key);
        }
        return value;
    }

    protected String getString(String key, String defaultValue) {
        Object value = getParam(key);
        // A non-string value, such as a number parsed from the body, returns defaultValue.
        if (value != null && value instanceof String) {
            return (String) value;
        }
        return defaultValue;
    }

    protected String getString(String key) {
        return getString(key, null);
    }

    protected String getRequired(String key) {
        String value = getString(key);
        if (value == null) {
            errorEmpty(key);
        }
        return value;
    }

    protected String getAddressNotRequired(String key) {
        String value = getString(key);
        if (value != null) {
            // Only a 64-character value is converted through Send.address; other values are
            // returned unchanged.
            if (value.length() == 64) {
                value = Send.address(value);
            }
        }
        return value;
    }

    protected String getAddress(String key) {
        String value = getRequired(key);
        if (value.length() == 64) {
            value = Send.address(value);
        }
        return value;
    }

    protected Long getLong(String key, Long defaultValue) {
        Object value = getParam(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        // A Double is truncated toward zero, e.g. 3.9 becomes 3, while the string "3.9" fails
        // parseLong and returns defaultValue.
        if (value instanceof Double) {
            return (long) (double) (Double) value;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Integer) {
            return (long) (Integer) value;
        }
        return defaultValue;
    }

    protected Long getLong(String key) {
        return getLong(key, null);
    }

    protected Long getLongRequired(String key) {
        Long value = getLong(key);
        if (value == null) {
            errorEmpty(key);
        }
        return value;
    }

    protected Double getDouble(String key, Double defaultValue) {
        Object value = getParam(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        if (value instanceof Double) {
            return (Double) value;
        }
        return defaultValue;
    }

    protected Double getDouble(String key) {
        return getDouble(key, null);
    }

    protected Double getDoubleRequired(String key) {
        Double value = getDouble(key);
        if (value == null) {
            errorEmpty(key);
        }
        return value;
    }

    protected BigDecimal getDecimalRequired(String key) {
        // Goes through double, and BigDecimal.valueOf uses the double's shortest decimal string,
        // so 0.1 becomes exactly 0.1 rather than its binary expansion.
        return BigDecimal.valueOf(getDoubleRequired(key));
    }

    private void errorEmpty(String key) {
        Utils.error(key + " is empty");
    }

    /**
     * Uses the lang parameter, otherwise the Accept-Language header, and keeps the first tag, e.g.
     * "de-DE,de;q=0.9" gives "de-DE". It falls back to "en" when both are absent or the tag has
     * characters other than letters, digits, '_' and '-'.
     */
    public String getLanguage() {
        String lang = getString("lang");
        if (lang == null) {
            lang = headers.get("Accept-Language");
        }
        if (lang != null) {
            lang = lang.split(",")[0].split(";")[0].trim();
            if (lang.matches("[A-Za-z0-9_-]+")) {
                return lang;
            }
        }
        return "en";
    }
}
