/*
 * SQLite storage for profiles, groups and rules in sager_net.db, at schema version 1. Each DAO
 * works through raw SQL, mapping entities to ContentValues and reading cursor columns back into
 * entities by position. Bean and subscription objects are stored as serialized blobs through
 * KryoConverters. The companion exposes the instance that SagerNet.onCreate opens, and
 * runInTransaction lets callers make several DAO writes atomic.
 */
package io.nekohasekai.sagernet.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean

/** Plain (non-suspend) queries: the fragments call them on the main thread. */
class SagerDatabase(context: Context) : SQLiteOpenHelper(context, "sager_net.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The ids are AUTOINCREMENT, so a deleted row's id is not handed out again. Booleans are
        // stored in INTEGER columns as 1 or 0.
        db.execSQL("CREATE TABLE proxy_entities (id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER NOT NULL, type INTEGER NOT NULL, userOrder INTEGER NOT NULL, status INTEGER NOT NULL, ping INTEGER NOT NULL, error TEXT, bean BLOB)")
        db.execSQL("CREATE TABLE proxy_groups (id INTEGER PRIMARY KEY AUTOINCREMENT, userOrder INTEGER NOT NULL, ungrouped INTEGER NOT NULL, name TEXT, type INTEGER NOT NULL, subscription BLOB)")
        db.execSQL("CREATE TABLE rules (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, userOrder INTEGER NOT NULL, enabled INTEGER NOT NULL, domains TEXT NOT NULL, outbound INTEGER NOT NULL)")
    }

    /**
     * This runs only when the version given to the constructor exceeds the stored one, which never
     * happens at 1.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun <T> runInTransaction(block: () -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // setTransactionSuccessful runs only if block returns. An exception skips it, so
            // endTransaction in finally rolls back every write made inside.
            return block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Every argument is bound as its toString(). When such a parameter is compared with an INTEGER
     * column, SQLite converts it to a number, so Long ids still match. use closes the cursor even
     * if a row mapper throws.
     */
    private fun <T> query(sql: String, vararg args: Any, row: Cursor.() -> T): List<T> =
        readableDatabase.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use {
            // Rows are mapped with the caller's lambda as receiver, in cursor order. A query with
            // no rows gives an empty list.
            buildList { while (it.moveToNext()) add(it.row()) }
        }

    /**
     * insertOrThrow returns the new row id and throws SQLException on a constraint failure instead
     * of returning -1.
     */
    private fun insert(table: String, values: ContentValues) = writableDatabase.insertOrThrow(table, null, values)
    /**
     * Returns the number of rows changed. An id with no row changes nothing and does not throw.
     */
    private fun update(table: String, id: Long, values: ContentValues) =
        writableDatabase.update(table, values, "id = ?", arrayOf("$id"))
    /**
     * A null where deletes every row of the table, as reset does.
     */
    private fun delete(table: String, where: String? = null, vararg args: Any) =
        writableDatabase.delete(table, where, args.map { it.toString() }.toTypedArray())

    val proxyDao = ProxyDao()
    val groupDao = GroupDao()
    val rulesDao = RulesDao()

    inner class ProxyDao {
        private val select = "SELECT id, groupId, type, userOrder, status, ping, error, bean FROM proxy_entities"
        // Column indexes follow the order of select. A type other than 4, 6 or 15 leaves every
        // bean field null, so a later requireBean on that profile throws.
        private fun Cursor.proxy() = ProxyEntity(getLong(0), getLong(1), getInt(2), getLong(3), getInt(4), getInt(5), getString(6)).apply {
            when (type) {
                4 -> vmessBean = KryoConverters.deserialize(getBlob(7), VMessBean::class.java)
                6 -> trojanBean = KryoConverters.deserialize(getBlob(7), TrojanBean::class.java)
                15 -> hysteriaBean = KryoConverters.deserialize(getBlob(7), HysteriaBean::class.java)
            }
        }
        // A null error is stored as SQL NULL. The bean comes from requireBean, so writing a
        // profile whose type has no matching bean throws.
        private fun ProxyEntity.values() = ContentValues().apply {
            put("groupId", groupId); put("type", type); put("userOrder", userOrder)
            put("status", status); put("ping", ping); put("error", error)
            put("bean", KryoConverters.serialize(requireBean()))
        }

        // Sorted by group, then by the user's order, with id breaking ties.
        fun getAll() = query("$select ORDER BY groupId, userOrder, id") { proxy() }
        fun getById(id: Long) = query("$select WHERE id = ?", id) { proxy() }.firstOrNull()
        fun getByGroup(groupId: Long) = query("$select WHERE groupId = ? ORDER BY userOrder, id", groupId) { proxy() }
        fun getIdsByGroup(groupId: Long) =
            query("SELECT id FROM proxy_entities WHERE groupId = ? ORDER BY userOrder, id", groupId) { getLong(0) }
        fun countByGroup(groupId: Long) =
            DatabaseUtils.queryNumEntries(readableDatabase, "proxy_entities", "groupId = ?", arrayOf("$groupId"))
        // MAX over no rows is NULL, which getLong reads as 0 on a SQLite cursor, so an empty group
        // starts at 1. For example, orders 1, 2 and 5 give 6.
        fun nextOrder(groupId: Long) =
            query("SELECT MAX(userOrder) FROM proxy_entities WHERE groupId = ?", groupId) { getLong(0) }.first() + 1
        fun addProxy(proxy: ProxyEntity) = insert("proxy_entities", proxy.values())
        // Each profile is its own UPDATE. Outside runInTransaction, a failure part way leaves the
        // earlier rows written.
        fun updateProxy(proxies: List<ProxyEntity>) = proxies.forEach { update("proxy_entities", it.id, it.values()) }
        fun deleteById(id: Long) = delete("proxy_entities", "id = ?", id)
        // GroupManager uses this both to empty a group and, inside its transaction, to remove a
        // deleted group's profiles.
        fun deleteByGroup(groupId: Long) = delete("proxy_entities", "groupId = ?", groupId)
        fun reset() = delete("proxy_entities")
    }

    inner class GroupDao {
        /**
         * A null subscription blob deserializes to null.
         */
        private fun Cursor.group() = ProxyGroup(getLong(0), getLong(1), getInt(2) != 0, getString(3), getInt(4),
            KryoConverters.deserialize(getBlob(5), SubscriptionBean::class.java))
        private fun ProxyGroup.values() = ContentValues().apply {
            // ungrouped is put as a Boolean, which is stored as 1 or 0 and read back by group()
            // with != 0.
            put("userOrder", userOrder); put("ungrouped", ungrouped); put("name", name); put("type", type)
            put("subscription", subscription?.let { KryoConverters.serialize(it) })
        }

        fun allGroups() = query("SELECT id, userOrder, ungrouped, name, type, subscription FROM proxy_groups ORDER BY userOrder, id") { group() }
        fun createGroup(group: ProxyGroup) = insert("proxy_groups", group.values())
        fun updateGroup(group: ProxyGroup) = update("proxy_groups", group.id, group.values())
        fun deleteById(id: Long) = delete("proxy_groups", "id = ?", id)
    }

    inner class RulesDao {
        private fun RuleEntity.values() = ContentValues().apply {
            put("name", name); put("userOrder", userOrder); put("enabled", enabled); put("domains", domains); put("outbound", outbound)
        }

        /**
         * Rules are listed by userOrder with id as a tie-break. BaseService.buildConfig sorts them
         * again and keeps only the enabled ones.
         */
        fun allRules() = query("SELECT id, name, userOrder, enabled, domains, outbound FROM rules ORDER BY userOrder, id") {
            RuleEntity(getLong(0), getString(1), getLong(2), getInt(3) != 0, getString(4), getLong(5))
        }
        fun createRule(rule: RuleEntity) = insert("rules", rule.values())
        fun updateRule(rule: RuleEntity) = update("rules", rule.id, rule.values())
        /**
         * One UPDATE per rule, the same as updateProxy.
         */
        fun updateRules(rules: List<RuleEntity>) = rules.forEach(::updateRule)
        fun deleteRule(rule: RuleEntity) = delete("rules", "id = ?", rule.id)
    }

    /**
     * These shortcuts let callers write SagerDatabase.proxyDao. Any use before instance is set
     * throws UninitializedPropertyAccessException.
     */
    companion object {
        /** Opened by SagerNet.onCreate. */
        lateinit var instance: SagerDatabase

        val proxyDao get() = instance.proxyDao
        val groupDao get() = instance.groupDao
        val rulesDao get() = instance.rulesDao
    }
}
