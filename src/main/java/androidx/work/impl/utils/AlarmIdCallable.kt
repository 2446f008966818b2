/*
 * Returns nextId for the next_alarm_manager_id key, using the WorkDatabase held by the given
 * IdGenerator.
 */
package androidx.work.impl.utils

import androidx.work.impl.WorkDatabase
import java.util.concurrent.Callable

class AlarmIdCallable(private val workDatabase: IdGenerator) : Callable<Any> {
    override fun call(): Any {
        return nextId(workDatabase.workDatabase as WorkDatabase, "next_alarm_manager_id")
    }
}
