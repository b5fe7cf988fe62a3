/*
 * Turns the "actions" list of a config section into Action objects. Each list entry is either a
 * template reference, expanded through the static TemplateManager, or a node whose first
 * recognized key picks one parser. Every parser except delay also attaches conditions read from
 * the entry's "conditions" key. Results are cached per section, and callers get a list copy
 * holding the cached Action instances.
 */
package net.evmetor.action.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evmetor.action.api.Action;
import net.evmetor.action.template.TemplateManager;
import net.evmetor.action.types.ActionBarAction;
import net.evmetor.action.types.CommandAction;
import net.evmetor.action.types.DelayAction;
import net.evmetor.action.types.MessageAction;
import net.evmetor.action.types.ParticleAction;
import net.evmetor.action.types.SoundAction;
import net.evmetor.action.types.TitleAction;
import net.evmetor.conditions.Conditions;
import net.evmetor.conditions.ConditionsLoader;
import net.evmetor.util.ConfigValueReader;
import net.evmetor.util.DebugLogger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

/**
 * Action YAML 로더
 *
 * <p>주요 기능:</p>
 * <ul>
 *   <li>Conditions 통합 - 모든 액션에 ConditionsLoader 사용</li>
 *   <li>캐싱 시스템 - 동일한 설정 재사용시 다시 파싱하지 않음</li>
 *   <li>템플릿 확장</li>
 *   <li>ConfigurationSection과 Map 형식 모두 지원</li>
 * </ul>
 */
public final class ActionLoader {
    /**
     * Shared by all loads. While it is null, template entries are skipped without any warning and
     * add nothing, and that result is cached like any other.
     */
    private static TemplateManager templateManager;
    /**
     * Thread-safe map from cache key to an unmodifiable action list. Entries stay until clearCache
     * runs.
     */
    private static final Map<String, List<Action>> ACTION_CACHE = new ConcurrentHashMap<>(64);

    public static void setTemplateManager(TemplateManager manager) {
        templateManager = manager;
    }

    /**
     * 액션 캐시를 초기화합니다.
     */
    public static void clearCache() {
        // Cached lists hold templates already expanded, so a changed template or TemplateManager
        // only shows up in later loads after this runs.
        ACTION_CACHE.clear();
        DebugLogger.debug("Action cache cleared");
    }

    /**
     * 액션 파싱 (캐싱 지원)
     * @param section ConfigurationSection
     * @return 액션 리스트 (호출마다 새 복사본)
     */
    public static List<Action> loadActions(ConfigurationSection section) {
        if (section == null) return Collections.emptyList();

        // 캐시 키 생성 (섹션 경로 + 내용 해시)
        String cacheKey = buildCacheKey(section);
        // The key depends only on path and content, so equal sections at the same path share one
        // cached list.
        List<Action> cached = ACTION_CACHE.get(cacheKey);
        if (cached != null) {
            // A fresh ArrayList lets the caller reorder or add without touching the cache. The
            // Action objects inside are the same instances on every hit.
            return new ArrayList<>(cached);
        }

        // 캐시 미스 - 실제 파싱 수행
        List<Action> actions = loadInternal(section);

        // 캐시 저장
        ACTION_CACHE.put(cacheKey, Collections.unmodifiableList(new ArrayList<>(actions)));
        // On a miss the caller receives the parsed list itself, while the cache keeps its own
        // unmodifiable copy.
        return actions;
    }

    private static String buildCacheKey(ConfigurationSection s) {
        try {
            // Only top-level values are hashed (getValues(false)). For example, a section at
            // "menu.open" whose value map hashes to 42 gets the key "menu.open:42".
            return s.getCurrentPath() + ":" + s.getValues(false).hashCode();
        } catch (Exception e) {
            // If reading the values throws, every such section at that path maps to one key, so
            // the first list parsed there is reused for all of them.
            return s.getCurrentPath() + ":fallback";
        }
    }

    private static List<Action> loadInternal(ConfigurationSection section) {
        List<Action> out = new ArrayList<>();
        Object actionsObj = section.get("actions");
        // A missing or non-list "actions" value yields an empty list, which loadActions still
        // caches.
        if (!(actionsObj instanceof List)) return out;

        for (Object o : (List<?>) actionsObj) {
            if (o == null) continue;

            // The template check runs before parseAction, so an entry with a "template" key is
            // never read as an ordinary action, even if it has other keys.
            if (isTemplate(o)) { expandTemplate(out, o); continue; }

            Action a = parseAction(o);
            // Entries with no recognized key, or whose parser threw, come back null and are
            // dropped, so the result may be shorter than the config list.
            if (a != null) out.add(a);
        }
        return out;
    }

    private static boolean isTemplate(Object node) {
        return ConfigValueReader.has(node, "template");
    }

    private static void expandTemplate(List<Action> out, Object node) {
        if (templateManager == null) return;
        Object nameObj = ConfigValueReader.get(node, "template");
        if (nameObj == null) return;
        // Any scalar works as a name; a number 5 is looked up as "5".
        String name = String.valueOf(nameObj);
        List<Action> tpl = templateManager.getTemplate(name);
        if (tpl == null) {
            DebugLogger.warn("Template {0} was not found", name);
            return;
        }
        // Adds the manager's Action instances directly, in template order, at the position of the
        // template entry.
        out.addAll(tpl);
        DebugLogger.debug("Template {0} expanded with {1} actions", name, tpl.size());
    }

    /**
     * 단일 액션 파싱 (Object 입력 - ConfigurationSection/Map 모두 지원)
     */
    public static Action parseAction(Object node) {
        try {
            // Keys are tested in a fixed order and the first match wins. An entry holding both
            // "delay" and "message" becomes only a DelayAction.
            if (ConfigValueReader.has(node, "delay"))     return parseDelay(ConfigValueReader.get(node, "delay"));
            if (ConfigValueReader.has(node, "message"))   return parseMessage(node);
            if (ConfigValueReader.has(node, "sound"))     return parseSound(node);
            if (ConfigValueReader.has(node, "title"))     return parseTitle(node);
            if (ConfigValueReader.has(node, "actionbar")) return parseActionBar(node);
            if (ConfigValueReader.has(node, "particle"))  return parseParticle(node);
            if (ConfigValueReader.has(node, "command"))   return parseCommand(node);
        } catch (Exception e) {
            // Logging and falling through to null keeps one broken entry from stopping the rest of
            // the list.
            DebugLogger.error("Action parsing failed", e);
        }
        return null;
    }

    /** 공통 Conditions 로더 (모든 액션에 적용) */
    private static Conditions conditions(Object actionNode) {
        Object o = ConfigValueReader.get(actionNode, "conditions");
        // Absent conditions give Conditions.none() rather than null, so builders always receive a
        // value.
        if (o == null) return Conditions.none();

        if (o instanceof ConfigurationSection) {
            return ConditionsLoader.load((ConfigurationSection) o);
        }

        if (o instanceof Map) {
            // Map을 MemoryConfiguration으로 변환하여 처리
            MemoryConfiguration temp = new MemoryConfiguration();
            Map<?, ?> map = (Map<?, ?>) o;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    temp.set(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            return ConditionsLoader.load(temp);
        }

        // Any other shape, such as a string or a list, is treated as having no conditions.
        return Conditions.none();
    }

    private static Action parseDelay(Object delayVal) {
        // The raw value goes straight to DelayAction. No conditions are read here, so a
        // "conditions" key on a delay entry has no effect.
        return new DelayAction(delayVal);
    }

    private static Action parseMessage(Object node) {
        Object msgNode = ConfigValueReader.get(node, "message");
        MessageAction.Builder b = MessageAction.builder();

        // The shorthand "message: Hello" sets only the text. Otherwise the nested "text" key is
        // read; if it is absent, the builder gets no text at all.
        if (msgNode instanceof String) {
            b.text(String.valueOf(msgNode));
        } else {
            Object textObj = ConfigValueReader.get(msgNode, "text");
            if (textObj != null) b.text(String.valueOf(textObj));
        }

        // 공통 Conditions 주입
        b.conditions(conditions(node));
        return b.build();
    }

    private static Action parseSound(Object node) {
        Object sound = ConfigValueReader.get(node, "sound");
        SoundAction.Builder b = SoundAction.builder();

        // The string shorthand sets only the sound name. In the nested form, volume and pitch are
        // read as doubles and narrowed to float.
        if (sound instanceof String) {
            b.name(String.valueOf(sound));
        } else {
            Object name = ConfigValueReader.get(sound, "name");
            if (name != null) b.name(String.valueOf(name));

            Object vol = ConfigValueReader.get(sound, "volume");
            if (vol != null) b.volume((float) ConfigValueReader.asDouble(vol));

            Object pitch = ConfigValueReader.get(sound, "pitch");
            if (pitch != null) b.pitch((float) ConfigValueReader.asDouble(pitch));
        }

        b.conditions(conditions(node));
        return b.build();
    }

    private static Action parseTitle(Object node) {
        Object title = ConfigValueReader.get(node, "title");
        TitleAction.Builder b = TitleAction.builder();

        // The string shorthand sets only the main title. The nested form may add a subtitle and
        // three timing values.
        if (title instanceof String) {
            b.title(String.valueOf(title));
        } else {
            Object titleText = ConfigValueReader.get(title, "title");
            if (titleText != null) b.title(String.valueOf(titleText));

            Object subtitle = ConfigValueReader.get(title, "subtitle");
            if (subtitle != null) b.subtitle(String.valueOf(subtitle));

            Object fadeIn = ConfigValueReader.get(title, "fadeIn");
            // fadeIn, stay and fadeOut are read with asInt, and each is set only when its key is
            // present.
            if (fadeIn != null) b.fadeIn(ConfigValueReader.asInt(fadeIn));

            Object stay = ConfigValueReader.get(title, "stay");
            if (stay != null) b.stay(ConfigValueReader.asInt(stay));

            Object fadeOut = ConfigValueReader.get(title, "fadeOut");
            if (fadeOut != null) b.fadeOut(ConfigValueReader.asInt(fadeOut));
        }

        b.conditions(conditions(node));
        return b.build();
    }

    private static Action parseActionBar(Object node) {
        Object ab = ConfigValueReader.get(node, "actionbar");
        ActionBarAction.Builder b = ActionBarAction.builder();

        if (ab instanceof String) {
            b.text(String.valueOf(ab));
        } else {
            Object text = ConfigValueReader.get(ab, "text");
            if (text != null) b.text(String.valueOf(text));
        }

        b.conditions(conditions(node));
        return b.build();
    }

    private static Action parseParticle(Object node) {
        Object part = ConfigValueReader.get(node, "particle");
        ParticleAction.Builder b = ParticleAction.builder();

        // Particle has no string shorthand. Every field comes from a nested key, and keys that are
        // absent are left at the builder's defaults.
        Object type = ConfigValueReader.get(part, "type");
        if (type != null) b.type(String.valueOf(type));

        Object count = ConfigValueReader.get(part, "count");
        if (count != null) b.count(ConfigValueReader.asInt(count));

        Object offsetX = ConfigValueReader.get(part, "offsetX");
        if (offsetX != null) b.offsetX(ConfigValueReader.asDouble(offsetX));

        Object offsetY = ConfigValueReader.get(part, "offsetY");
        if (offsetY != null) b.offsetY(ConfigValueReader.asDouble(offsetY));

        Object offsetZ = ConfigValueReader.get(part, "offsetZ");
        if (offsetZ != null) b.offsetZ(ConfigValueReader.asDouble(offsetZ));

        Object speed = ConfigValueReader.get(part, "speed");
        if (speed != null) b.speed(ConfigValueReader.asDouble(speed));

        b.conditions(conditions(node));
        return b.build();
    }

    private static Action parseCommand(Object node) {
        Object cmd = ConfigValueReader.get(node, "command");
        CommandAction.Builder b = CommandAction.builder();

        // readStringList hands each string to the builder callback. All player commands are added
        // before any console commands, whatever the key order in the config.
        ConfigValueReader.readStringList(ConfigValueReader.get(cmd, "player"), b::addPlayerCommand);
        ConfigValueReader.readStringList(ConfigValueReader.get(cmd, "console"), b::addConsoleCommand);

        b.conditions(conditions(node));
        return b.build();
    }
}
