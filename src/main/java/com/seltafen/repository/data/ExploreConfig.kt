/*
 * Describes one explore tab configuration that is read from and written to Firestore, with each
 * stored field mapped to its snake_case document name while key and the two local flags are kept
 * out of serialization. The localized title getters resolve text against the device language.
 * enabledWithPack combines the enabled flag with the per-pack gating map, so a tab can be switched
 * off for chosen packs only.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import java.util.Locale

data class ExploreConfig(
    @get:PropertyName("title") @set:PropertyName("title") var title: String? = null,
    @get:PropertyName("title_locales") @set:PropertyName("title_locales") var title_locales: HashMap<String, String>? = null,
    @get:PropertyName("only_tab_title") @set:PropertyName("only_tab_title") var only_tab_title: String? = null,
    @get:PropertyName("only_tab_title_locales") @set:PropertyName("only_tab_title_locales") var only_tab_title_locales: HashMap<String, String>? = null,
    @get:PropertyName("search_disabled") @set:PropertyName("search_disabled") var search_disabled: Boolean? = false,
    @get:PropertyName("bookmark") @set:PropertyName("bookmark") var bookmark: Boolean? = true,
    @get:PropertyName("enabled") @set:PropertyName("enabled") var enabled: Boolean? = false,
    @get:PropertyName("in_profile") @set:PropertyName("in_profile") var in_profile: Boolean? = false,
    @get:PropertyName("position") @set:PropertyName("position") var position: Int? = null,
    @get:PropertyName("packs") @set:PropertyName("packs") var packs: HashMap<String, @JvmSuppressWildcards Boolean>? = null,
    @get:Exclude var key: String? = null,
    @get:Exclude var localBookmarkEnabled: Boolean = false,
    @get:Exclude var localSearchEnabled: Boolean = false,
) : Model() {
    var titleLocalized: String? = ""
        get() {
            // Uses only the language code, for example "de", so a map entry keyed "de" matches any
            // German region, and a missing entry or map falls back to title.
            val locale = Locale.getDefault().language
            return title_locales?.get(locale) ?: title
        }


    var onlyTitleLocalized: String? = ""
        get() {
            // Same lookup as titleLocalized, applied to the only-tab title fields.
            val locale = Locale.getDefault().language
            return only_tab_title_locales?.get(locale) ?: only_tab_title
        }

    fun enabledWithPack(packId: String?): Boolean {
        // A null enabled counts as disabled, so the pack map is consulted only when enabled is
        // explicitly true.
        return (enabled?:false) && isConfigEnabledForPack(packId)
    }

    fun isConfigEnabledForPack(packId: String?): Boolean {
        // A missing or empty pack map, or an unknown pack, leaves the config on for every pack.
        if (packs.isNullOrEmpty()) {
            return true
        }
        if (packId == null) {
            return true
        }
        // Uses the pack's own entry first, then the "all" entry, then true. With packs {"p1":
        // true, "all": false}, "p1" gives true and "p2" gives false. A stored false is non-null,
        // so it stops the chain.
        return packs?.get(packId) ?: packs?.get("all") ?: true
    }

    // Equality only looks at the key, titles, search flag, enabled flag and position
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ExploreConfig

        if (key != other.key) return false
        if (title != other.title) return false
        if (title_locales != other.title_locales) return false
        if (only_tab_title != other.only_tab_title) return false
        if (only_tab_title_locales != other.only_tab_title_locales) return false
        if (search_disabled != other.search_disabled) return false
        if (enabled != other.enabled) return false
        if (position != other.position) return false

        return true
    }

    /**
     * Combines the same fields that equals compares, so equal instances always produce equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = key?.hashCode() ?: 0
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (title_locales?.hashCode() ?: 0)
        result = 31 * result + (only_tab_title?.hashCode() ?: 0)
        result = 31 * result + (only_tab_title_locales?.hashCode() ?: 0)
        result = 31 * result + (search_disabled?.hashCode() ?: 0)
        result = 31 * result + (enabled?.hashCode() ?: 0)
        result = 31 * result + (position ?: 0)
        return result
    }

}
