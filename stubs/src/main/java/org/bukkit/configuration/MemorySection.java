package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Bukkit API: a section kept in memory, its keys in the order they were set.
 * A Map set as a value becomes a nested section; the items of a list are kept as they are.
 */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final String path;

    protected MemorySection(String path) {
        this.path = path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection) {
                for (Map.Entry<String, Object> child : ((ConfigurationSection) entry.getValue()).getValues(true).entrySet()) {
                    values.put(entry.getKey() + "." + child.getKey(), child.getValue());
                }
            }
        }
        return values;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public Object get(String key) {
        int dot = key.indexOf('.');
        // An empty path looks up the key "" here and gives null, unlike Bukkit, which returns the
        // section itself; no defaults are ever consulted.
        if (dot < 0) return map.get(key);
        Object child = map.get(key.substring(0, dot));
        return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(key.substring(dot + 1)) : null;
    }

    @Override
    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (dot >= 0) {
            String head = key.substring(0, dot);
            if (!(map.get(head) instanceof ConfigurationSection)) map.put(head, new MemorySection(childPath(head)));
            ((ConfigurationSection) map.get(head)).set(key.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(key);
        } else if (value instanceof Map) {
            MemorySection section = new MemorySection(childPath(key));
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                section.set(String.valueOf(entry.getKey()), entry.getValue());
            }
            map.put(key, section);
        } else {
            map.put(key, value);
        }
    }

    private String childPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    @Override
    public boolean contains(String key) {
        return get(key) != null;
    }

    @Override
    public boolean isSet(String key) {
        return get(key) != null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String key) {
        Object value = get(key);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    @Override
    public String getString(String key, String def) {
        Object value = get(key);
        // A section gives the default here, while Bukkit returns its toString.
        return value != null && !(value instanceof ConfigurationSection) ? String.valueOf(value) : def;
    }

    @Override
    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        Object value = get(key);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) list.add(String.valueOf(item));
            }
        }
        return list;
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public int getInt(String key) {
        return getInt(key, 0);
    }

    @Override
    public int getInt(String key, int def) {
        return (int) getLong(key, def);
    }

    @Override
    public long getLong(String key) {
        return getLong(key, 0L);
    }

    @Override
    public long getLong(String key, long def) {
        Object value = get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            // Numeric strings are parsed here, unlike Bukkit, whose getInt and getLong give the
            // default for any value that is not a Number.
            return value instanceof String ? Long.parseLong(((String) value).trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public double getDouble(String key) {
        Object value = get(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            // Strings parse here too, unlike Bukkit.
            return value instanceof String ? Double.parseDouble(((String) value).trim()) : 0.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
