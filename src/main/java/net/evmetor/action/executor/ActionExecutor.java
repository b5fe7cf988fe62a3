package net.evmetor.action.executor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.evmetor.EvmeTor;
import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionContext;
import net.evmetor.action.types.DelayAction;
import net.evmetor.util.DebugLogger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Action 실행기
 *
 * <p>특징:</p>
 * <ul>
 *   <li>Delay Action 기반 타임라인 구성</li>
 *   <li>Action priority 오름차순 정렬</li>
 *   <li>실행 액션 사이의 그룹 딜레이(groupDelayTicks) 적용</li>
 *   <li>지연 실행은 Bukkit 스케줄러로 플러그인 태스크 등록</li>
 *   <li>예외 격리(다른 Action 중단 방지)</li>
 *   <li>지연 실행 시점에 Player가 오프라인이면 건너뜀</li>
 * </ul>
 */
public final class ActionExecutor {
    private final EvmeTor plugin;
    private final List<Action> actions;
    private final long groupDelayTicks;

    private ActionExecutor(final EvmeTor plugin, List<Action> actions, final long groupDelayTicks) {
        this.plugin = plugin;
        // Copies the caller's list so later changes to the builder's list cannot alter this
        // executor's timeline; a null list becomes an empty chain.
        this.actions = actions != null ? new ArrayList<>(actions) : new ArrayList<>();
        // Negative group delays are clamped to zero, so the timeline never moves backwards.
        this.groupDelayTicks = Math.max(0L, groupDelayTicks);
    }

    /**
     * Action 체인을 실행합니다.
     *
     * <p>Delay Action은 그룹 구분자로 취급됩니다.
     * {@code action1, action2, delay, action3} 패턴에서
     * 딜레이 뒤의 첫 액션에는 그룹 딜레이가 추가로 붙지 않습니다.</p>
     *
     * @param context 실행 컨텍스트 (필수)
     */
    public void execute(ActionContext context) {
        if (context == null || !context.isValid()) {
            return;
        }
        if (actions.isEmpty()) {
            return;
        }
        // The initiator must be online at call time; a chain started for an offline player does
        // nothing at all, including its immediate actions.
        final Player initiator = context.getPlayer();
        if (initiator == null || !initiator.isOnline()) {
            return;
        }

        // Conditions 필터링
        List<Action> filtered = new ArrayList<>(actions.size());
        for (Action a : actions) {
            // Null and disabled entries are dropped before sorting, so they never add group delay
            // or break the delay grouping.
            if (a == null || !a.isEnabled()) continue;
            if (!a.shouldExecute(context)) {
                DebugLogger.debug("Skipped action {0} because conditions did not pass", a.getType());
                continue;
            }
            filtered.add(a);
        }
        if (filtered.isEmpty()) {
            return;
        }

        // 우선순위 정렬(오름차순)
        filtered.sort(Comparator.comparingInt(Action::getPriority));

        // Delays add up, so every action is placed on one shared timeline from the start of the
        // chain. For example, with delay 20t, then an action, then delay 40t, the second action
        // runs at tick 60.
        long cumulativeTicks = 0L;
        boolean hasRealAction = false;
        boolean justAddedDelay = false;

        for (Action a : filtered) {
            if (a instanceof DelayAction) {
                // A negative delay counts as zero but still sets the flag below, so it suppresses
                // the next group delay.
                long delayTicks = Math.max(0L, a.getDelayTicks());
                cumulativeTicks += delayTicks;
                // 이 딜레이가 뒤의 액션을 밀어내므로 그룹 딜레이를 방지할 플래그 설정
                justAddedDelay = true;
                if (delayTicks > 0) {
                    DebugLogger.debug("Delay added: {0} (timeline now {1})",
                            formatTicks(delayTicks), formatTicks(cumulativeTicks));
                }
                continue; // 딜레이 액션 자체는 실행하지 않고 타이밍에만 반영
            }

            // 이전에 실행할 액션이 있었고 그 직후에 딜레이가 없다면 그룹 간 딜레이 적용
            if (hasRealAction && !justAddedDelay && groupDelayTicks > 0) {
                cumulativeTicks += groupDelayTicks;
                DebugLogger.debug("Group delay applied: {0} (timeline now {1})",
                        formatTicks(groupDelayTicks), formatTicks(cumulativeTicks));
            }

            // Only tick zero runs inline on the calling thread; anything later goes through the
            // scheduler.
            if (cumulativeTicks <= 0L) {
                executeNow(a, context);
            } else {
                schedule(a, context, cumulativeTicks);
            }
            // 실제 액션이 처리되었으므로 플래그 업데이트
            hasRealAction = true;
            justAddedDelay = false;
        }
    }

    /** 즉시 실행 (예외는 로그로 격리). */
    private void executeNow(Action action, ActionContext context) {
        try {
            // The context can become invalid between building the chain and running each action,
            // so it is checked again before every execution.
            if (!context.isValid()) return;
            action.execute(context);
        } catch (Exception e) {
            DebugLogger.error("Failed to execute action {0}", e, action.getType());
        }
    }

    /** 지정 틱 뒤에 스케줄(플러그인 태스크). */
    private void schedule(Action action, ActionContext context, long delayTicks) {
        // Only the name is captured, not the Player, so the task can find the player's current
        // instance at run time.
        final String playerName = context.getPlayer().getName();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // An exact-name lookup; a player who left is skipped without an error.
            final Player p = Bukkit.getPlayerExact(playerName);
            if (p == null || !p.isOnline()) {
                DebugLogger.debug("Skipped delayed action {0} because player went offline", action.getType());
                return;
            }
            // Rebuild the context around the player instance that is currently online
            final ActionContext ctxCopy = ActionContext.builder()
                    .plugin(context.getPlugin())
                    .player(p)
                    .pluginName(context.getPluginName())
                    .commandLabel(context.getCommandLabel())
                    .fullCommand(context.getFullCommand())
                    .args(context.getArgs())
                    .variables(context.getCustomVariables())
                    .build();
            executeNow(action, ctxCopy);
        }, Math.max(1L, delayTicks));
        DebugLogger.debug("Scheduled action {0} in {1}", action.getType(), formatTicks(delayTicks));
    }

    /**
     * Assumes 20 ticks per second and cuts down to the largest whole unit, for logs only. For
     * example, 90 ticks gives "4s" and 1500 ticks gives "1m".
     */
    private static String formatTicks(long ticks) {
        if (ticks <= 0) return "now";
        long seconds = ticks / 20L;
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60L;
        if (minutes < 60) return minutes + "m";
        long hours = minutes / 60L;
        return hours + "h";
    }

    public static Builder builder(EvmeTor plugin) {
        return new Builder(plugin);
    }

    public static final class Builder {
        private final EvmeTor plugin;
        private final List<Action> actions = new ArrayList<>();
        private long groupDelayTicks = 0L;

        private Builder(EvmeTor plugin) {
            if (plugin == null) {
                throw new IllegalArgumentException("Plugin cannot be null");
            }
            this.plugin = plugin;
        }

        public Builder add(Action action) {
            if (action != null) actions.add(action);
            return this;
        }

        public Builder addAll(List<Action> list) {
            if (list != null && !list.isEmpty()) actions.addAll(list);
            return this;
        }

        /**
         * 그룹 간 기본 딜레이를 설정합니다.
         * @param value "100ms", "2s", "1m", "1h", "10t" 또는 숫자(ticks)
         */
        public Builder groupDelay(Object value) {
            this.groupDelayTicks = parseToTicks(value);
            return this;
        }

        public Builder groupDelayMs(long ms) {
            // 50 ms equals one tick. Any positive value rounds down to at least one tick, so 30 ms
            // gives 1 tick and 120 ms gives 2 ticks.
            this.groupDelayTicks = ms <= 0 ? 0 : Math.max(1, ms / 50L);
            return this;
        }

        public Builder groupDelayTicks(long ticks) {
            this.groupDelayTicks = Math.max(0, ticks);
            return this;
        }

        public ActionExecutor build() {
            return new ActionExecutor(plugin, actions, groupDelayTicks);
        }

        /** 편의 메서드: build 후 바로 실행 */
        public void executeNow(ActionContext context) {
            build().execute(context);
        }

        /** Also reads the length of a DelayAction and an ActionSet's group delay. */
        public static long parseToTicks(Object value) {
            if (value == null) return 0L;
            // Numbers count as ticks; fractions are cut off and negatives become 0. Text may hold
            // a fraction too, such as "1.5s" (30 ticks).
            if (value instanceof Number) return Math.max(0L, ((Number) value).longValue());
            String s = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
            try {
                // "ms" must be tested before "s" and "m", because both of those suffixes also
                // match it. Positive or negative millisecond values become at least one tick, so
                // "-100ms" gives 1.
                if (s.endsWith("ms")) return Math.max(1L, (long) (Double.parseDouble(s.substring(0, s.length() - 2)) / 50L));
                // Seconds, minutes and hours are not clamped, so negative text gives negative
                // ticks here; the constructor later clamps them to zero.
                if (s.endsWith("s")) return (long) (Double.parseDouble(s.substring(0, s.length() - 1)) * 20L);
                if (s.endsWith("m")) return (long) (Double.parseDouble(s.substring(0, s.length() - 1)) * 20L * 60L);
                if (s.endsWith("h")) return (long) (Double.parseDouble(s.substring(0, s.length() - 1)) * 20L * 60L * 60L);
                if (s.endsWith("t")) return (long) Double.parseDouble(s.substring(0, s.length() - 1));
                return (long) Double.parseDouble(s);
            } catch (Exception ignored) {
                DebugLogger.warn("Invalid delay '{0}', using none", value);
                return 0L;
            }
        }
    }
}
