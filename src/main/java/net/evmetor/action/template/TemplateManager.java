package net.evmetor.action.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.evmetor.action.api.Action;
import net.evmetor.action.loader.ActionLoader;
import net.evmetor.util.DebugLogger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Manages action templates.
 * 
 * Templates are reusable action sequences that can be referenced
 * by name.
 */
public final class TemplateManager {

    /**
     * Template cache: template name (lowercase) → action list
     */
    private final Map<String, List<Action>> templates;

    /**
     * Creates a new TemplateManager.
     */
    public TemplateManager() {
        this.templates = new ConcurrentHashMap<>();
    }

    /**
     * Loads templates from a configuration section, replacing any
     * previously loaded templates.
     * 
     * @param section templates section, may be null
     */
    public void loadTemplates(ConfigurationSection section) {
        // Clearing before the null check means a missing or empty section leaves no templates at
        // all, rather than keeping the previous set.
        templates.clear();

        if (section == null) {
            DebugLogger.debug("No action-templates section found");
            return;
        }

        Set<String> templateNames = section.getKeys(false);

        if (templateNames.isEmpty()) {
            DebugLogger.debug("No templates defined");
            return;
        }

        int loaded = 0;

        // Later duplicates that differ only by case overwrite earlier ones, because keys are
        // lowercased on insert.
        for (String templateName : templateNames) {
            if (templateName == null || templateName.isEmpty()) {
                continue;
            }

            Object templateData = section.get(templateName);

            if (templateData == null) {
                DebugLogger.warn("Template '{0}' has no data", templateName);
                continue;
            }

            List<Action> actions = parseTemplateActions(templateData);

            // A template whose entries all fail to parse or are disabled is skipped, so lookups
            // for it will report "not found".
            if (actions.isEmpty()) {
                DebugLogger.warn("Template '{0}' has no valid actions", templateName);
                continue;
            }

            // Keys are stored lowercased so getTemplate and hasTemplate can match
            // case-insensitively; the original casing is lost.
            templates.put(templateName.toLowerCase(), actions);
            ++loaded;

            DebugLogger.debug("Loaded template '{0}' with {1} actions",
                    templateName, actions.size());
        }

        DebugLogger.info("Loaded {0} action templates", loaded);
    }

    /**
     * Retrieves actions from a template by name.
     * 
     * @param templateName template name (case-insensitive)
     * @return copy of the template's actions, or empty list if not found
     */
    public List<Action> getTemplate(String templateName) {
        if (templateName == null || templateName.isEmpty()) {
            return Collections.emptyList();
        }

        // The lookup must lowercase the same way as loadTemplates, otherwise mixed-case names
        // would miss.
        List<Action> actions = templates.get(templateName.toLowerCase());

        if (actions == null) {
            DebugLogger.warn("Template '{0}' not found", templateName);
            return Collections.emptyList();
        }

        // Return defensive copy to prevent external mutation
        DebugLogger.debug("Resolved template '{0}' with {1} actions", templateName, actions.size());
        return new ArrayList<>(actions);
    }

    /**
     * Checks if a template exists.
     * 
     * @param templateName template name
     * @return true if template is defined
     */
    public boolean hasTemplate(String templateName) {
        if (templateName == null || templateName.isEmpty()) {
            return false;
        }
        return templates.containsKey(templateName.toLowerCase());
    }

    /**
     * Gets all template names.
     * 
     * @return set of template names
     */
    public Set<String> getTemplateNames() {
        // Returns a copy of the lowercased keys, so callers cannot change the map through it.
        return new HashSet<>(templates.keySet());
    }

    /**
     * Clears all templates.
     */
    public void clear() {
        templates.clear();
        DebugLogger.debug("Cleared all templates");
    }

    /**
     * Parses template actions (list or single action).
     */
    private List<Action> parseTemplateActions(Object data) {
        List<Action> actions = new ArrayList<>();

        // One failing item stops the whole list; the actions parsed before it are still returned.
        try {
            if (data instanceof List<?>) {
                List<?> list = (List<?>) data;
                for (Object item : list) {
                    Action action = ActionLoader.parseAction(item);
                    // Null and disabled actions are dropped here, so every stored template holds
                    // only enabled actions.
                    if (action != null && action.isEnabled()) {
                        actions.add(action);
                    }
                }
            } else {
                // Single action
                Action action = ActionLoader.parseAction(data);
                if (action != null && action.isEnabled()) {
                    actions.add(action);
                }
            }
        } catch (Exception e) {
            DebugLogger.error("Failed to parse template actions", e);
        }

        return actions;
    }

    /**
     * Gets number of registered templates.
     */
    public int getTemplateCount() {
        return templates.size();
    }
}
