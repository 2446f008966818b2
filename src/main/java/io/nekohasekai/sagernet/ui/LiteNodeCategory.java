/*
 * Defines the node categories, from SMART through ALL, each tied to a title and a subtitle string
 * resource id. Getters expose these ids, and getEntries returns every constant as a Kotlin
 * EnumEntries list.
 */
package io.nekohasekai.sagernet.ui;

import io.nekohasekai.sagernet.R;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LiteNodeCategory {
    SMART(R.string.lite_node_category_smart, R.string.lite_node_category_smart_subtitle),
    GAME(R.string.lite_node_category_game, R.string.lite_node_category_game_subtitle),
    SAFE(R.string.lite_node_category_safe, R.string.lite_node_category_safe_subtitle),
    STABLE(R.string.lite_node_category_stable, R.string.lite_node_category_stable_subtitle),
    OTHER(R.string.lite_node_category_other, R.string.lite_node_category_other_subtitle),
    ALL(R.string.lite_node_category_all, R.string.lite_node_category_all_subtitle);

    private final int subtitleRes;
    private final int titleRes;

    /**
     * Takes the title id before the subtitle id, though the fields are declared the other way
     * round.
     */
    LiteNodeCategory(int titleRes, int subtitleRes) {
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
    }

    public final int getSubtitleRes() {
        return subtitleRes;
    }

    public final int getTitleRes() {
        return titleRes;
    }

    /**
     * Built once from values(), so the list follows declaration order with ALL last.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
