/*
 * Process start-up: onCreate publishes the application instance and opens the database singleton,
 * and reading either lateinit before that throws. power looks up PowerManager through it.
 */
package io.nekohasekai.sagernet

import android.app.Application
import android.os.PowerManager
import androidx.core.content.getSystemService
import io.nekohasekai.sagernet.database.SagerDatabase

class SagerNet : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
        SagerDatabase.instance = SagerDatabase(this)
    }

    companion object {
        lateinit var application: SagerNet

        val power get() = application.getSystemService<PowerManager>()!!
    }
}
