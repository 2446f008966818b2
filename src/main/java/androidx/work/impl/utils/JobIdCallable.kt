/*
 * Draws the next next_job_scheduler_id value and returns it if it lies in 0..workDatabase2;
 * otherwise it returns 0 instead.
 */
package androidx.work.impl.utils

import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.Preference
import java.util.concurrent.Callable

class JobIdCallable(
    private val workDatabase: IdGenerator,
    private val workDatabase2: Int
) : Callable<Any> {
    private val workDatabase3 = 0

    override fun call(): Any {
        val workManagerImpl = workDatabase.workDatabase as WorkDatabase
        val id = nextId(workManagerImpl, "next_job_scheduler_id")
        return if (id in workDatabase3..workDatabase2) {
            id
        } else {
            val preferenceDao = workManagerImpl.preferenceDao()
            // Writes 1 under the key, because workDatabase3 is always 0; so with workDatabase2 =
            // 100, an id of 101 yields 0.
            preferenceDao.insertPreference(Preference("next_job_scheduler_id", (workDatabase3 + 1).toLong()))
            workDatabase3
        }
    }
}
